/*
 * Shows one radio page's playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is built from resource arrays or loaded and expanded by
 * Radio25999_PlaylistManager. onStart binds the player and registers three local broadcast
 * receivers. The ServiceConnection callbacks and those receivers keep the play/pause buttons, time
 * text, title and list rows in step with the service, and onStop unbinds and unregisters them.
 * Setting a track as ringtone, notification or alarm sound passes through a write-settings check
 * and a storage-permission request, with the choice parked in pendingType and pendingTrack until a
 * result arrives. A track-info dialog fetches stream or file metadata through background tasks,
 * and its state survives recreation through the instance-state bundle.
 */
package com.mivorio.dev137436.app217442;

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

public class Radio25999 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener{
        private static boolean enabled = true;
        /**
         * Background colour from onToolbarSwatchReady; it is painted on the music-controls layout
         * and is otherwise not read.
         */
        private int toolbarColor;
        /**
         * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
         * saved in the bundle and restored in onCreate; receivers compare it with the no_track
         * string before blanking the title.
         */
        private String statusText;
        /**
         * Set in onServiceConnected from the binder and cleared in onDestroy; nearly every method
         * checks it for null, because until the bind completes no playback command can be sent.
         */
        private AudioService audioService;
        private AudioServiceReceiver audioReceiver;
        private boolean cacheBound;
        /**
         * When null, cache actions in onContextItemSelected fall back to starting
         * AudioCacheService with an intent instead of calling it directly.
         */
        private AudioCacheService cacheService;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        /**
         * Created first in onCreate; onStart and onStop register and unregister all receivers
         * through it, so it must exist before onStart runs.
         */
        private LocalBroadcastManager broadcastManager;
        /**
         * Background pass that reconciles cache records with files and player state; onStop
         * cancels it so it does not outlive the visible activity.
         */
        private Radio25999.CacheSyncTask cacheTask;
        /**
         * Inflated once by onCreateDialog for the info dialog and reused; onPrepareDialog fills it
         * and onSaveInstanceState reads its scroll position from it.
         */
        private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied after layout when
     * the dialog is prepared again.
     */
    int trackScrollY;
    /**
     * Together with the next five fields, holds the text shown by the info dialog; showTrackInfo
     * fills them and onCreate restores them from the bundle, and empty values hide their section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the wait dialog is up; a non-null value is saved as
     * GettingTrackInfo so a recreated activity fetches again instead of losing the request.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so cancelling the wait dialog or destroying the activity can
     * stop it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty; differsFromLastHtml
     * compares against it so the same stream is not fetched again and the dialog opens straight
     * away with empty stream data.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a list that Radio25999_PlaylistManager must expand;
     * it decides whether onCreate loads a saved file, whether onStop saves and whether onRestart
     * refreshes.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or updateList call plays track 0, under the same
     * stopped-or-paused rule as autoPlayTrack, and then clears it.
     */
    private boolean reloadPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh indicator should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh entry in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it; saved
     * so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheSession;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is replaced in onCreate with AppInfo.getAppNameResId; it is only passed on
     * to AppInfo.getAppName when building the fallback share text.
     */
    int brandColor;
    /**
     * Kind of sound waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none; it
     * doubles as the permission request code, so onRequestPermissionsResult can tell the three
     * apart.
     */
    private int pendingType;
    /**
     * Playlist index waiting for a permission, or -1; it pairs with pendingType and both are
     * cleared together on every outcome.
     */
    private int pendingTrack;
    private PlaybackSource sourceType;
    /**
     * One Toast reused by showToast and created on first use, so successive shuffle and repeat
     * messages go through the same instance.
     */
    private Toast toast;
    /**
     * Colour applied to the control icons, title and time text by applyToolbarColor; tintColor is
     * derived from it and the toolbar theme.
     */
    private int iconColor;
    private int tintColor;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop; serviceStarting
     * marks a bind that was requested but may not have connected yet, and either flag stops
     * onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These flags gate both the context-menu entries that are added and the handling of their
     * selections, so an entry hidden here cannot act even if its id arrives.
     */
    private boolean canRingtone;
    private boolean canNotification;
    private boolean canAlarm;
    private boolean canShare;
    private boolean showShareIcon;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity and used to post dialog changes from fetch callbacks onto the
     * thread that created the activity.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is consumed once, by the
     * first of onServiceConnected or updateList that has both a playlist and a service.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    /**
     * Polls the player once a second while it is playing and reposts itself only in that case, so
     * pausing or stopping ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    
    /**
     * Sets defaults and builds the callback objects up front, so the connections, blinker and
     * updater exist before onCreate or onStart can use them.
     */
    public Radio25999() {
        this.brandColor = -1;
        this.pendingType = -1;
        this.pendingTrack = -1;
        this.sourceType = PlaybackSource.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.canRingtone = false;
        this.canNotification = false;
        this.canAlarm = false;
        this.canShare = false;
        this.showShareIcon = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // On connect the activity takes the service from the binder, refreshes the controls and
        // reconciles playlists: an empty service gets this page's list, while a service already
        // holding the same list is adopted so indexes and state match what is playing.
        this.playbackConnection = new ServiceConnection() {
            
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Relies on the binder being a ServiceBinder; the reference it holds may yield
                // null, which is why every later use is guarded.
                Radio25999.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio25999.this.serviceBound = true;
                Radio25999.this.refreshPlaybackUi();
                // A paused player on this page's list is shown by a blinking time text.
                if (Radio25999.this.audioService != null && Radio25999.this.isPlayingThisPlaylist() && Radio25999.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio25999.this.startBlinking();
                }
                
                if (Radio25999.this.playlist != null && Radio25999.this.audioService != null) {
                    final Playlist v = Radio25999.this.audioService.getPlaylist();
                    // With no list or an empty one in the service, this page's list is handed over
                    // without resuming on load, and playerType is set to 3, the value every
                    // playlist handoff in this class writes.
                    if (v == null || v.size() == 0) {
                        Radio25999.this.audioService.setPlaylist(Radio25999.this.playlist);
                        Radio25999.this.audioService.playerType = 3;
                        Radio25999.this.audioService.setResumeOnLoad(false);
                    }
                    else if (Radio25999.this.playlist.isSamePlaylist(v)) {
                        Radio25999.this.playlist = v;
                        Radio25999.this.audioService.playerType = 3;
                        Radio25999.this.audioService.setResumeOnLoad(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Radio25999.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(v);
                        }
                    }
                    // An explicit auto-play index wins over reloadPending; both are cleared after
                    // one use so a later reconnect does not replay the track.
                    if (Radio25999.this.autoPlayTrack >= 0) {
                        Radio25999.this.playTrack(Radio25999.this.autoPlayTrack);
                        Radio25999.this.autoPlayTrack = -1;
                        Radio25999.this.reloadPending = false;
                    }
                    else if (Radio25999.this.reloadPending) {
                        Radio25999.this.playTrack(0);
                        Radio25999.this.reloadPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; onStart checks it together with serviceStarting before
                // binding again.
                Radio25999.this.serviceBound = false;
            }
        };
        // On connect with the cache service, its cache file is selected and then this page's own
        // cache file is merged in, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder)binder;
                Radio25999.this.cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
                Radio25999.this.cacheBound = true;
                Radio25999.this.cacheService.selectFile("audio_cache.dat");
                Radio25999.this.cacheService.loadAndMerge("Radio25999_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio25999.this.cacheBound = false;
                // The session object goes with the connection so nothing keeps using a
                // disconnected cache.
                Radio25999.this.cacheSession = null;
            }
        };
        // Each tick swaps the time text between visible and invisible. Starting with blinkVisible
        // false, the first tick hides it and sets the flag to true, the second shows it again, and
        // so on until stopBlinking restores visibility.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio25999.this.timeView != null) {
                    if (Radio25999.this.blinkVisible) {
                        Radio25999.this.timeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio25999.this.timeView.setVisibility(View.INVISIBLE);
                    }
                    Radio25999.this.blinkVisible = !Radio25999.this.blinkVisible;
                }
            }
        });
        // A position of -1 means the player has no position; the bar receives -1 and the time
        // reads 0:00. Without a seek bar only the text is updated, and the repost goes through
        // timeView, which setTimeText has just looked up.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio25999.this.audioService != null) {
                    if (Radio25999.this.seekBar != null) {
                        final int position = Radio25999.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Radio25999.this.seekBar.setProgress(position);
                            Radio25999.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio25999.this.seekBar.setProgress(position);
                            Radio25999.this.setTimeText("0:00");
                        }
                        // Rescheduled only while playing, so a stop or pause ends the loop.
                        if (Radio25999.this.audioService.isPlaying()) {
                            Radio25999.this.seekBar.postDelayed(Radio25999.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Radio25999.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Radio25999.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio25999.this.setTimeText("0:00");
                        }
                        if (Radio25999.this.audioService.isPlaying()) {
                            Radio25999.this.timeView.postDelayed(Radio25999.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share line for one item as "Title (Artist, Album, Year)", listing only the parts
     * that are present. For title "News", no artist, album "A" and year "1999" the result is "News
     * (A, 1999)". Remote items get their URI appended after a space, an item without a title falls
     * back to its URI, and the text is wrapped in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail exists, so a bare title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item's address is worth sharing, so it follows the description; local
                // items share the description alone.
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * Records the request, then either asks for storage write permission or, when it is already
     * granted, applies the sound at once. checkSelfPermission returns 0 for a granted permission.
     * Once the permission dialog answers, onRequestPermissionsResult finishes the job, using the
     * request code to know which sound was meant.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        this.pendingType = type;
        this.pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, a confirmation dialog explains the need
            // first; only OK goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer but OK drops the pending request, so a stale choice cannot be
                        // applied later.
                        switch (which) {
                            default:
                                Radio25999.this.pendingType = -1;
                                Radio25999.this.pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio25999.this.pendingType = -1;
                                Radio25999.this.pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, so onRequestPermissionsResult
                                // can map 1, 2 or 3 back to a sound kind.
                                ActivityCompat.requestPermissions(Radio25999.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio25999.this.pendingType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio25999.this.pendingType = -1;
                        Radio25999.this.pendingTrack = -1;
                    }
                });
            }
            else {
                // No rationale is due, so the system prompt is shown directly, with the sound kind
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Menu kind 3 (alarm) is passed as 4, the value setTrackAsSound and getSoundTypeName
            // expect for alarms; 1 and 2 pass through unchanged and other values do nothing.
            switch (type) {
                case 1:
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending state is cleared even when
            // setTrackAsSound refused.
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON list if it is younger than n
     * milliseconds; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers refreshPlaylist.
     */
    private void loadPlaylistFile(final long n) {
        final Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.action.LOAD", null, this, Radio25999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio25999_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Receives a finished fetch and switches from the wait dialog to the info dialog. Task and
     * pending item are cleared first so a save during the switch no longer records a request. The
     * rest is posted to the handler because the fetch callbacks may not run on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio25999.this.removeDialog(3);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // counts as no data. A non-empty song title goes under the item title after a
                    // blank line: "Station" with song "Song" becomes "Station", an empty line,
                    // then "Song".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio25999.this.trackTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Radio25999.this.trackTitle = item.title;
                        }
                        // A non-zero stream status counts as online; the status line is followed
                        // by lines for listeners, peak, maximum and bitrate.
                        if (shoutcastInfo.streamStatus != 0) {
                            shoutcast = Radio25999.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcast = Radio25999.this.getString(R.string.metadata_status_offline);
                        }
                        shoutcast = shoutcast + lineSeparator + Radio25999.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Radio25999.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Radio25999.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Radio25999.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        Radio25999.this.trackTitle = item.title;
                        shoutcast = "";
                    }
                    Radio25999.this.trackShoutcast = shoutcast;
                    final String s = "";
                    // Radio items carry no artist, album or year here, so those sections are
                    // blanked and hidden by onPrepareDialog.
                    Radio25999.this.trackYear = (Radio25999.this.trackAlbum = (Radio25999.this.trackArtist = s));
                    Radio25999.this.trackDescription = item.description;
                    Radio25999.this.trackScrollY = 0;
                    Radio25999.this.showingTrackInfo = true;
                    Radio25999.this.showDialog(2);
                    Radio25999.this.differsFromLastHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Applies the shuffle setting to the local list and the service's list, which may be different
     * objects, then stores the enum name under PLAYLIST_MODE where getPlaylistMode reads it back.
     * commit writes synchronously. A toast appears only when text is given; the options-menu paths
     * pass null.
     */
    private void setPlaylistMode(final Playlist.PlaybackOrder playbackOrder, final String toastText) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playbackOrder.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service gets it through its setter,
     * the local list directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Pause is shown only when the player is playing and holds this page's list, otherwise play is
     * shown; the two buttons are never visible together. Views are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isCurrent = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False when the cache service, name or file is missing, so callers treat any of these as "not
     * on disk".
     */
    private boolean cacheFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True for a non-null URI different from lastHtml; a null URI gives false. With lastHtml set
     * to stream s, asking about s again returns false, so the network fetch is skipped.
     */
    private boolean differsFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }
    
    /**
     * Parks the sound request and asks the user to open the system screen that lets this app
     * change system settings. The screen is started with request code 50, and onActivityResult
     * checks that code and retries the request if the right has been granted.
     */
    private void requestWriteSettings(final int pendingType, final int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio25999.this.pendingType = -1;
                        Radio25999.this.pendingTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio25999.this.pendingType = -1;
                        Radio25999.this.pendingTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The screen is opened for this app's own package so the user lands on its
                        // switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
                        Radio25999.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio25999.this.pendingType = -1;
                Radio25999.this.pendingTrack = -1;
            }
        });
    }
    
    /**
     * Hands a freshly loaded or expanded list to the service without losing the track in play. If
     * the service holds an unrelated list, nothing changes. If it holds another version of the
     * same list, the playing item's index is carried over: the service's own current index is used
     * when it still points at the playing item, otherwise the item is searched in the new list by
     * identity and then by URI. The player state is copied onto the new list before the handoff.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service's list says index 4 but the service plays an item that
                    // sits at 6 in the new list, so the lookup yields 6; if neither search finds
                    // it, the index stays -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Looks the time view up lazily and keeps it, so the progress updater and receivers can write
     * without a lookup each second.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }
    
    /**
     * Colours the playback controls. An argument of -1 means derive the colour from the toolbar
     * theme; when no theme resolves, the previous iconColor is kept. tintColor is then derived
     * from the theme's secondary colour. The icons use SRC_IN so only their shape keeps its alpha
     * while the colour is replaced.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.iconColor = iconColor;
            }
        }
        else {
            this.iconColor = iconColor;
        }
        this.tintColor = this.iconColor;
        final int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.iconColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.iconColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has a phone; the first
     * failure shows a toast and stops. Otherwise SetRingtoneService does the work from the item,
     * the playlist folder and the type (1, 2 or 4).
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Type 1 is the ringtone; a device without a phone service cannot ring, so only
                // that kind is refused there.
                if (!this.hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The text is kept in statusText first, so it survives even before the view exists.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Moves the local current index, then hands the whole list to the service and starts it with
     * the play action and the index. Nothing is sent when the adapter has no item at that index or
     * the service is not connected yet.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setResumeOnLoad(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text, since it only sets the title when that view is null.
            this.trackTitleView = null;
            // Without a binding, one is requested here and onServiceConnected refreshes the
            // controls; flag 1 is BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
    
    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so the alarm
     * menu kind 3 must be mapped to 4 before it reaches here.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Publishes a fresh, empty list description to the manager and asks it to expand the resource
     * arrays into a full playlist and save the result. PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, ends the refresh indicator that updateRefreshItem starts here.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio25999_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio25999/radio_playlist_217442_137436_25999";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The manager reads its work list from this static holder, so it must be set before the
        // intent is sent.
        Radio25999_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", R.array.Radio25999_track_files);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio25999_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio25999_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio25999_track_types);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio25999_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }
    
    /**
     * Attaches or updates the adapter with the current list and scrolls to the position saved by
     * savePreferences. It then consumes a pending auto-play or reload: playback starts only when
     * the service is stopped, or paused on a different list, so a list the user paused is not
     * restarted over.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as click and context-menu listener, so row taps arrive in
            // onItemClick and onCreateItemContextMenu.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio25999));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // listIndex defaults to 0 on first run.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: the service is paused on this page's list, so samePlaylist is true and
                // nothing starts; paused on another page's list, the request plays here.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending request there is nothing more to do.
                if (!this.reloadPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.reloadPending = false;
        }
    }
    
    /**
     * A named preferences file, separate from the activity's own getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", 0);
    }
    
    /**
     * Precedence: the stored PLAYLIST_MODE, then the local list's order, then the service's order,
     * then SEQUENTIAL. The stored value must be an enum constant name, as setPlaylistMode writes,
     * because valueOf throws on anything else.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        final String savedMode = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder playbackOrder = (savedMode != null) ? Playlist.PlaybackOrder.valueOf(savedMode) : null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }
    
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, for example on an
     * empty list, together with the player state and current index. It runs on pause and before a
     * refresh, and does nothing until the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when both sides exist and the service's list counts as the same list as this
     * page's; most UI updates check this so another page's playback does not change these
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Visibility is restored because the last tick may have left the time hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Before API 23 no special grant exists, so writing is allowed; from 23 the system switch
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having a phone, so
     * ringtones are only refused when the device reports no phone at all.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * With the menu item present, the indicator is shown at once; otherwise startProgress records
     * it for onCreateOptionsMenu to apply.
     */
    private void updateRefreshItem() {
        boolean startProgress = true;
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            startProgress = false;
        }
        this.startProgress = startProgress;
    }
    
    /**
     * Zeroes the bar and shows 0:00 after playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    /**
     * Clears startProgress too, so a later onCreateOptionsMenu does not show the indicator again.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgress = false;
    }
    
    /**
     * Brings the controls up to date from the service, but only when it plays this page's list. It
     * sets the title only when the title view is not cached yet, shows the position, or 0:00 when
     * there is none, starts the one-second updater while playing, and sets the buttons.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                else {
                    timeText = "0:00";
                }
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * The SAVE intent carries only the file name, so the list itself travels through the manager's
     * static holder set just before.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.action.SAVE", null, this, Radio25999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio25999_playlist.json");
        Radio25999_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Negative positions, as reported for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses a group id that onContextItemSelected switches on (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the row position as item id, so the handler can recover
     * the track. The header falls back to a generic title when the item is missing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone, as setTrackAsSound enforces.
            if (this.canRingtone && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio25999_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isParentReachable() {
        return Radio25999.parentChecker.isParentReachable(this, "material");
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 returns from the write-settings screen. The result code is ignored because
     * canWriteSettings reads the real state. When granted, the parked request continues into the
     * storage-permission step; otherwise it is dropped.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1) {
                    if (this.pendingTrack != -1) {
                        this.setSoundWithPermission(this.pendingType, this.pendingTrack);
                    }
                }
            }
            else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play hands this page's list to the service and starts it at the list's current index, or 0
     * without a list. Pause and stop just send their actions. Prev and next go through the service
     * when it plays this list, otherwise they only move the local index. Shuffle toggles and
     * repeat cycles. Play, pause and stop do nothing before the service connects.
     */
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        final Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent2);
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        final Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent3);
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        final Intent intent4 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent4);
                        return;
                    }
                    // Nothing plays from this list, so only the highlighted row moves and the
                    // adapter is refreshed.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        final Intent intent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent5);
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.indicator_shuffle: {
                    // Any saved mode other than SEQUENTIAL counts as on, so the toggle goes back
                    // to SEQUENTIAL.
                    if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist counts
                    // as OFF, so the first tap selects ONE_TRACK.
                    final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Routes a context-menu choice by group id; the item id is the playlist position set by
     * onCreateItemContextMenu, and -1 goes to the superclass. Groups 1 to 3 set sounds, 4 shares,
     * 6 shows info, 11 to 13 download or cancel, 14 and 15 play, 16 and 17 pause or stop, 18
     * resets progress, 19 deletes the cached file. Every handled group returns true even when its
     * checks fail.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.canRingtone) {
                    // The write-settings right is needed first; the storage permission is checked
                    // afterwards in setSoundWithPermission.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.canNotification) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.canAlarm) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String s = this.describeNowPlaying(item);
                            // The fallback share text names the app when the item gives nothing.
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.brandColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The info dialog's prepare step starts the fetch, using pendingItem set
                        // here.
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Downloads the file and then plays it. Two PendingIntents go to the cache
                    // service: one to reload this page's playlist file and one to play the track
                    // with the list id and title. Fresh request codes keep them from matching
                    // older pending intents, which the system would otherwise reuse.
                    // FLAG_IMMUTABLE keeps the receiver from altering them.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodeGenerator.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX", Radio25999_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio25999_PlaylistManager.createLoadIntent(this, "Radio25999_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // Without a play intent the download would have nothing to start, so the
                        // user is told and nothing is queued.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent carrying the autoplay intent.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Downloads without playing; live streams and items that cannot be downloaded
                    // are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        final Intent intent2 = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", item.uri);
                        intent2.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                        this.startService(intent2);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing; otherwise they do nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumeOnLoad(false);
                    final Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent4);
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumeOnLoad(false);
                    final Intent intent5 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent5);
                    return true;
                }
                return true;
            }
            case 18: {
                // Resets playback progress: if the row is playing, playback stops first; the
                // stored progress for its URI is then set to 0 when the cache service is
                // connected. The list refreshes only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setResumeOnLoad(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent intent3 = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", item.uri);
                        this.startService(intent3);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }
    
    /**
     * The order matters. The broadcast manager must exist before onStart. The controls stub is
     * inflated before the buttons are looked up. The recycler and layout manager are set before
     * any updateList call. The bundle is restored before the playlist load, because the max age
     * depends on restored dialog state.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio25999_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
            // the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Many methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandColor == -1) {
            this.brandColor = AppInfo.getAppNameResId(this);
        }
        boolean haveTrackInfo = false;
        // Restores dialog, title and refresh-indicator state; a saved GettingTrackInfo item means
        // a fetch was interrupted and is redone when the wait dialog is prepared again.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                haveTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every creation; -1 means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPending = false;
        // Unless the manager is loading or expanding, an expandable list is loaded from the saved file.
        // A maximum age of 0 is used when a track-info dialog is being restored, and one day
        // otherwise. A plain list is built from resources immediately.
        if (!Radio25999_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio25999_track_types, R.array.Radio25999_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylistFile((this.showingTrackInfo || haveTrackInfo) ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio25999/radio_playlist_217442_137436_25999";
                expander = expander.loadResources(this, R.array.Radio25999_track_files, R.array.Radio25999_track_titles, R.array.Radio25999_track_descriptions, R.array.Radio25999_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.updateList();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability itself and a
            // recreation keeps the restored values; an expansion in progress shows the indicator
            // again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio25999_track_types, R.array.Radio25999_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio25999_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyToolbarColor(-1);
    }
    
    /**
     * Dialog 2 is the track info and dialog 3 the wait dialog; the managed-dialog framework
     * creates each once and calls onPrepareDialog before every show.
     */
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio25999.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio25999.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio25999.this.infoTask != null) {
                            Radio25999.this.infoTask.cancel(true);
                            Radio25999.this.infoTask = null;
                            Radio25999.this.pendingItem = null;
                            Radio25999.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Action value 2 is SHOW_AS_ACTION_ALWAYS; without the share icon flag the entry is
        // removed altogether.
        if (this.showShareIcon) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable lists; an indicator requested before the
        // menu existed is shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
    
    /**
     * The fetch task is cancelled so its callback does not act on a destroyed activity; the
     * service reference is dropped too.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so updateList can scroll back after the list is
                // rebuilt.
                this.savePreferences();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text when it has a track,
                // ignoring the no_track placeholder and adding the URI of a remote item; otherwise
                // from the local current item; finally from the app name.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String string2 = s;
                if (s.length() == 0) {
                    string2 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.brandColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string2);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves position and player state whenever the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retained = false;
    }
    
    /**
     * Fills the managed dialogs each time they appear. For the info dialog each section's heading,
     * rule and text are shown only when its value is non-empty. For the wait dialog the metadata
     * fetch starts here, so a wait dialog restored after recreation starts its fetch again.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle;
                    // An empty title is replaced by the track_has_no_title text.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        trackTitle = this.trackTitle;
                    }
                    else {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio25999.this.trackScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Three fetch paths: live streams query stream metadata unless that URI last came back
            // empty, asset items read their embedded tags from the packaged file, and other items
            // are read by URI. Every path ends in showTrackInfo.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.differsFromLastHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataFetchTask.ResultListener trackInfoCallback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(final ShoutcastInfo shoutcastInfo) {
                                // Remember streams whose status page gave no usable metadata.
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    Radio25999.this.lastHtml = pendingItem.uri;
                                }
                                Radio25999.this.showTrackInfo(pendingItem, shoutcastInfo);
                            }
                        };
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoCallback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // A stream known to give nothing opens the dialog at once with empty stream
                    // data.
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback trackInfoCallback2 = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Radio25999.this.showTrackInfo(pendingItem, null);
                    }
                };
                // Asset items are opened from the packaged files under the playlist folder.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback2);
                    this.infoTask = infoTask;
                    try {
                        final String uri = pendingItem.uri;
                        // A restored wait dialog can get here before the playlist has loaded;
                        // its folder is the page's own, the first part of its storage key.
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio25999";
                        // Folder "Radio25999" and URI "a.mp3" give "Radio25999/a.mp3"; a null or
                        // empty folder uses the URI alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        infoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio25999.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                final MetadataTask infoTask2 = new MetadataTask(trackInfoCallback2);
                this.infoTask = infoTask2;
                infoTask2.execute(new String[] { pendingItem.uri });
                return;
            }
            // No item to fetch, so the wait dialog is removed; the removal is posted so it runs
            // after the framework finishes showing it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio25999.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 come from setSoundWithPermission's request codes; an empty result array, as
     * when the request is interrupted, counts as a denial. Kind 3 is applied as 4, the alarm
     * value. The pending request is cleared whatever the outcome.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }
    
    /**
     * Coming back from the background, an expandable list is brought up to date: an EXPANDED
     * status expands again from resources, and a SAVED status reloads the file if it is less than
     * a day old.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            final PlaylistStatus status = Radio25999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }
    
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks a configuration-change teardown; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes everything onCreate restores. The dialog's scroll offset is read from the live view
     * only while it is showing; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Reads the playback source, binds the player unless a bind is already done or pending, and
     * registers each receiver only when it is not already registered, pairing with onStop. The
     * final refresh uses a service reference kept from an earlier binding, since the new bind
     * completes asynchronously.
     */
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The START action with PLAYER_TYPE 3 creates the service if needed through
            // BIND_AUTO_CREATE (flag 1).
            final Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * An expandable list is written out before unbinding unless the manager is saving or
     * expanding, and the cached views are dropped so they are looked up again after restart.
     */
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, because that work writes
        // the file itself.
        if (this.playlistExpandable && !Radio25999_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending bind counts too: bindService has already registered the connection, so it must
        // be unbound even before onServiceConnected arrives.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts the blinking again while the player is still paused.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }
    
    /**
     * A background of -1 means no colour was found and the controls keep theirs; the foreground
     * goes on as is, and -1 there makes applyToolbarColor use the theme.
     */
    protected void onToolbarSwatchReady(final int background, final int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foreground);
    }
    
    protected void onUserLeaveHint() {
    }
    
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors player broadcasts onto the controls, ignoring them unless the service is playing
     * this page's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio25999.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);
                // The state extra must be an enum constant name; valueOf throws on null or unknown
                // text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text, shows pause and resets the time
                    // before any position arrives.
                    case Preparing: {
                        if (Radio25999.this.audioService != null) {
                            Radio25999.this.setTrackTitle(Radio25999.this.audioService.getNowPlayingText());
                        }
                        Radio25999.this.updatePlayPauseButtons(true);
                        Radio25999.this.stopBlinking();
                        if (Radio25999.this.seekBar != null) {
                            Radio25999.this.seekBar.setProgress(0);
                        }
                        Radio25999.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio25999.this.resetProgress();
                        Radio25999.this.updatePlayPauseButtons(false);
                        Radio25999.this.stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (Radio25999.this.statusText != null && !Radio25999.this.statusText.equals(Radio25999.this.getString(R.string.no_track))) {
                            Radio25999.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio25999.this.refreshPlaybackUi();
                        Radio25999.this.updatePlayPauseButtons(true);
                        Radio25999.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio25999.this.updatePlayPauseButtons(false);
                        Radio25999.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows show play state, so the whole list is rebound after any state change.
                final RecyclerView.Adapter adapter = Radio25999.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio25999.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int intExtra = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    Radio25999.this.seekBar.setProgress(intExtra);
                    Radio25999.this.setTimeText(TimeFormatter.format(intExtra));
                }
                else {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    Radio25999.this.setTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while stopped, any other text is
                // blanked unless the title already shows no_track.
                if (string == null || string.length() == 0) {
                    string = Radio25999.this.getString(R.string.no_track);
                }
                else if (Radio25999.this.audioService != null && Radio25999.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio25999.this.statusText != null && !Radio25999.this.statusText.equals(Radio25999.this.getString(R.string.no_track))) {
                    string = "";
                }
                Radio25999.this.setTrackTitle(string);
            }
            else if (!"com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio25999.this.setTrackTitle(stringExtra);
                }
            }
        }
    }
    
    /**
     * Reconciles the cache records of every list item with the files on disk and with the player's
     * state, off the UI thread; radio must be set before execute. Cancellation is checked before
     * each item. The result says whether any record changed, and onPostExecute then rebinds the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio25999 radio;
        
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.radio.playlist != null && this.radio.cacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCachingEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    final boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    AudioItem current;
                    // Only a player on this list can have a current item here; otherwise an empty
                    // item stands in, and any PLAYING or STREAMING record below becomes STOPPED.
                    if (samePlaylist) {
                        current = this.radio.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    for (int i = 0, size = this.radio.playlist.size(); i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.radio.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && this.radio.cacheFileExists(cacheItem.fileName))) {
                                        this.radio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.radio.cacheFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when auto-download is on and the item
                                // is a downloadable non-live file.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; the current-item bookkeeping is
                    // skipped.
                    for (int size = this.radio.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.radio.playlist.getItem(j);
                        if (item != null) {
                            final String uri2 = item.uri;
                            if (this.radio.cacheService.hasItem(uri2)) {
                                final CacheItem cacheItem = this.radio.cacheService.getItem(uri2);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && this.radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setDownloaded(uri2, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.radio.cacheFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(uri2, true);
                                    }
                                    else {
                                        this.radio.cacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.radio.playlist != null) {
                final AudioCacheService cacheService = this.radio.cacheService;
            }
            return changed;
        }
        
        protected final void onCancelled() {
        }
        
        /**
         * Skipped after cancellation, and also when nothing changed.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Takes the manager's results. A loaded list replaces the local one with repeat off and the
     * saved shuffle order, is synced into the service, shown and saved again. An expanded list is
     * handled the same way without the extra save and ends the refresh indicator. A failed load
     * starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the page's previous list; a service without a list also gets the new one.
                final boolean updateService = Radio25999.this.audioService != null && (Radio25999.this.audioService.getPlaylist() == null || Radio25999.this.audioService.getPlaylist().isSamePlaylist(Radio25999.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode = Radio25999.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio25999_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio25999.this.playlist = loadedPlaylist;
                    Radio25999.this.playlist.repeatMode = off;
                    Radio25999.this.playlist.playbackOrder = playlistMode;
                    Radio25999.this.syncServicePlaylist(Radio25999.this.playlist);
                    Radio25999.this.updateList();
                    Radio25999.this.savePlaylist();
                    if (updateService) {
                        Radio25999.this.audioService.setPlaylist(Radio25999.this.playlist);
                        Radio25999.this.audioService.playerType = 3;
                    }
                    Radio25999.this.refreshPlaybackUi();
                    // After a load a paused player on this list blinks again, as after
                    // reconnecting.
                    if (Radio25999.this.audioService != null && Radio25999.this.isPlayingThisPlaylist() && Radio25999.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio25999.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio25999.this.refreshPlaylist();
            }
            else if ("com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio25999.this.audioService != null && (Radio25999.this.audioService.getPlaylist() == null || Radio25999.this.audioService.getPlaylist().isSamePlaylist(Radio25999.this.playlist));
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode2 = Radio25999.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio25999_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio25999.this.playlist = expandedPlaylist;
                    Radio25999.this.playlist.repeatMode = off2;
                    Radio25999.this.playlist.playbackOrder = playlistMode2;
                    Radio25999.this.syncServicePlaylist(Radio25999.this.playlist);
                    Radio25999.this.updateList();
                    if (updateService) {
                        Radio25999.this.audioService.setPlaylist(Radio25999.this.playlist);
                        Radio25999.this.audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager produced no list.
                Radio25999.this.stopRefreshing();
            }
            else if (!"com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error
                    // needs handling here, since it is the only failure with an indicator to stop.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Radio25999.this.stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app217442.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
