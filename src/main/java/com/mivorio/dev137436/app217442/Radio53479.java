/*
 * Drives a radio-station screen that shows one playlist in a RecyclerView and controls playback
 * through a bound AudioService. The playlist is either built in place from resource arrays or,
 * when it is expandable, loaded, expanded and saved by the Radio53479_PlaylistManager service,
 * whose local broadcasts replace the `playlist` field and push it into the player. The screen
 * binds to the player in onStart and unbinds in onStop. Between those calls it mirrors the
 * player's broadcasts onto the play/pause buttons, the elapsed time and the title line.
 * Context-menu actions lead to setting a ringtone through a chain of permission steps, sharing a
 * track, fetching track details into dialogs, and cache downloads. Shuffle and repeat choices and
 * the list scroll position persist in SharedPreferences.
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
 * Activity that serves as the click listener for its own control buttons and as the item-click and
 * context-menu listener for the PlaylistAdapter rows. It keeps UI copies of the player and cache
 * state in the fields below.
 */
public class Radio53479 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable delegates its check to this helper.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once, and the
     * share paths use it to name the app when there is no track text.
     */
    int appNameResId = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. A load or expand result can replace it, and onServiceConnected can
     * replace it with the player's own instance of the same playlist, so order and repeat changes
     * then land on one shared object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Tint for the play, pause and stop icons and the title and time text. This default stays
     * until applyToolbarTheme resolves a colour from the theme.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Secondary colour derived from the theme in applyToolbarTheme. It falls back to themeColor
     * when no toolbar theme resolves.
     */
    private int accentColor = 0xdfffffff;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private CacheManager cacheManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Track whose details are being fetched for the wait dialog (id 3). It is saved in the
     * instance state, so a restored wait dialog fetches again. Fetch callbacks compare against it
     * by identity to drop stale results.
     */
    AudioItem pendingTrack;
    /**
     * The running detail fetch. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Cache reconciliation task. onStop cancels it and drops it.
     */
    private Radio53479.CacheSyncTask cacheSyncTask;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * True while the track-info dialog (id 2) is up. onSaveInstanceState reads the dialog's scroll
     * offset only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu item is kept only when this is true, which is the case for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * This field and the other trackInfo fields below hold the text of dialog 2. They are saved
     * and restored, so onPrepareDialog can refill a dialog that was rebuilt after recreation.
     */
    String trackInfoTitle;
    /**
     * Vertical scroll of the info dialog, re-applied after layout in onPrepareDialog.
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Ringtone request in flight: 1 is a ringtone, 2 a notification sound and 3 an alarm sound. -1
     * means none. It outlives the settings screen and permission dialogs so onActivityResult and
     * onRequestPermissionsResult can resume.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending ringtone request refers to. -1 means none, and it is cleared
     * together with pendingRequestCode.
     */
    private int pendingRequestPosition = -1;
    /**
     * Set once onServiceConnected runs and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so a repeated onStart does not bind twice while the connection
     * is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * This flag and the three that follow gate the matching context-menu entries and their
     * handlers. All four start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Stream URI compared by isNewHtml. A detail fetch for a URI equal to this value is skipped
     * and the dialog shows empty stream info instead. It is volatile because it is written from a
     * fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved as StatusText
     * and re-applied in onCreate.
     */
    private String statusText;
    /**
     * Visibility the next blinker tick applies. The value flips on each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, either when the
     * player connects or when the playlist view is refreshed.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set, track 0 starts on the next connect or playlist refresh. onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist goes through the manager service (load, expand, save) rather than
     * being built in place from resource arrays. It is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the fixed key string.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll
        // position lives in the separate per-activity file from getPreferences.
        return this.getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static Playlist.RepeatMode getRepeatModeForLoad() {
        // Loaded and expanded playlists always start with repeat off, whatever REPEAT_MODE holds.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.PlaybackOrder getPlaylistOrder() {
        // Configured order; the fallback below only applies when none is configured
        String savedOrder = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws IllegalArgumentException if the stored name is not a PlaybackOrder
        // constant.
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        if(order == null) {
            // With nothing stored, the order comes from the screen's playlist, then from the bound
            // player, then SEQUENTIAL. Example: nothing saved, playlist still null, player set to
            // SHUFFLE gives SHUFFLE.
            if(this.playlist != null) {
                return this.playlist.playbackOrder;
            }

            if(this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }

            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Writes the order to the screen's playlist and to the player's playlist, which may be
     * separate objects. It then persists the order name with a synchronous commit and shows the
     * toast only when the text is non-empty.
     */
    private void setPlaylistOrder(Playlist.PlaybackOrder newOrder, String toastText) {
        if(this.playlist != null) {
            this.playlist.playbackOrder = newOrder;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // Skipped when no player is bound or the player holds no playlist; only the local copy and
        // the preference change then.
        if(servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
        }

        SharedPreferences pref = this.getAudioPreferences();
        if(pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if(prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", newOrder.name());
                prefEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistOrder, except the player receives the mode through setRepeatMode
     * rather than a field write. The stored REPEAT_MODE is not used when a playlist loads, because
     * getRepeatModeForLoad always returns OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences pref = this.getAudioPreferences();
        if(pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if(prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void saveListPosition() {
        if(this.layoutManager != null) {
            // Position of the first row that is fully on screen. It is -1 when none is, as with an
            // empty list or a row taller than the view, and that case is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                if(prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        // Player state and current index are written next to the scroll position
                        // only when a playlist exists.
                        prefEditor.putString("playerState", this.playlist.playerState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fills the control bar, wires the buttons and the RecyclerView, and restores saved
        // fields. It then either builds the playlist at once or asks the manager service for it.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53479_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id from radio_controls instead of renaming it.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if(stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let an earlier lookup stand. Each button gets this activity as its click
        // listener only when the layout holds it.
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recycler = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView, so the adapter can refresh rows
        // without a full relayout.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Resolved once and kept as the app name for the share texts.
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if(savedInstanceState != null) {
            // trackInfoPending becomes true if the info dialog was showing or a detail fetch was
            // pending. That selects the load age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The platform restores the wait dialog, and its onPrepareDialog fetches again for
            // this track.
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrack != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the player reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 means no auto-play was requested.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, no second request starts. That load's broadcast
        // arrives at the receiver registered in onStart.
        if(!Radio53479_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53479_track_types, R.array.Radio53479_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 0L;
                // 86400000 ms is 24 hours. A fresh start with no dialog passes one day, and a
                // start with the info dialog showing or pending passes 0.
                if(!this.showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist at once from the four parallel resource arrays, with the
                // saved order and repeat off, and binds it to the list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This storage key also appears in expandPlaylist, so both paths describe the same
                // playlist.
                builder.storageKey = "Radio53479/radio_playlist_217442_137436_53479";
                Playlist.PlaylistExpander expander = builder.loadResources(this, R.array.Radio53479_track_files, R.array.Radio53479_track_titles, R.array.Radio53479_track_descriptions, R.array.Radio53479_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = this.getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // Only on a fresh start; a restored bundle already carries both flags.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53479_track_types, R.array.Radio53479_track_files);
            }

            // If the ongoing work is an expansion, the refresh spinner shows until
            // PLAYLIST_EXPANDED or an ERROR broadcast arrives.
            if(Radio53479_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position before leaving, so refreshPlaylistView can scroll back to it.
        this.saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status starts a fresh expansion, SAVED reloads
        // from the file with a one-day age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = Radio53479_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a change made elsewhere takes effect.
        this.playbackSource = PodcastPreferences.getPlaybackSource(this);
        // The bind result arrives in playerConnection.onServiceConnected. PLAYER_TYPE 3 is the
        // same value the screen writes to audioService.playerType everywhere.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so no receiver is registered
        // twice. All three are local broadcasts.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            // An intent's categories must all be in the filter. Declaring DEFAULT lets intents
            // that carry it match, along with intents that carry no category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        // Does nothing until the player is bound and holds this screen's playlist.
        this.syncPlaybackUi();
    }

    private void syncPlaybackUi() {
        // The UI is synced only when the player plays this playlist; otherwise the controls keep
        // their current state.
        if(this.audioService != null && this.isPlaybackActive()) {
            if(this.audioService.hasTrack()) {
                // trackTitleView is null after onStop and playTrack, which forces the title to be
                // rewritten from the player's now-playing text.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getCurrentPosition();
                // -1 means the player has no position, and it is shown as 0:00.
                if(currentPosition != -1) {
                    String currentPositionText = TimeFormatter.format(currentPosition);
                    this.setCurrentTime(currentPositionText);
                } else {
                    this.setCurrentTime("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Starts the one-second progressUpdater loop. The loop reposts itself only
                    // while the player is playing.
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the player is playing and playing this screen's playlist.
        // Otherwise play shows, so exactly one of the two buttons is visible.
        boolean showPause = playing && this.isPlaybackActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                // Returning keeps the pause button visible and skips the hide below.
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlaybackActive() {
        // True only when a player is bound and holds the same playlist as the screen. Every player
        // broadcast and most button actions are gated on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // "phone" is TELEPHONY_SERVICE. A missing manager counts as a phone, so only
        // PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // check permission only in API level 23 and above
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False until the cache service is bound or when the name is empty. Otherwise the service
        // maps the name to a path and the file's existence decides.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is sent
        // as MAX_AGE_MILLISECS.
        Intent i = new Intent("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.action.LOAD", null, this, Radio53479_PlaylistManager.class);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio53479_playlist.json");
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.action.SAVE", null, this, Radio53479_PlaylistManager.class);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio53479_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE request starts, so
        // it is there when that request runs.
        Radio53479_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(i);
    }

    private void expandPlaylist() {
        // Uses the application context as the intent's context.
        Intent i = new Intent("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53479_PlaylistManager.class);
        // Puts a playlist with the page's storage key, current order and repeat off into the
        // manager's static slot. The resource ids passed below are the four arrays onCreate also
        // reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio53479/radio_playlist_217442_137436_53479";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = this.getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio53479_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53479_track_files);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53479_track_titles);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53479_track_descriptions);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53479_track_types);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio53479_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or until onStop.
        this.showRefreshProgress();
    }

    private void showRefreshProgress() {
        // If the menu item exists, its action view expands now and nothing is remembered.
        // Otherwise refreshInProgress records the request for onCreateOptionsMenu.
        boolean refreshPending = true;
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            refreshPending = false;
        }

        this.refreshInProgress = refreshPending;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyToolbarTheme(int toolbarColor) {
        // -1 means resolve the colour from the toolbar theme attribute. If that resource is 0,
        // themeColor keeps its previous value.
        if(toolbarColor == -1) {
            int resource = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if(resource != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resource));
                this.themeColor = toolbarColor;
            }
        } else {
            this.themeColor = toolbarColor;
        }

        // The accent starts equal to themeColor and is replaced by the theme's secondary colour
        // when a toolbar theme resolves.
        this.accentColor = this.themeColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), this.themeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            // SRC_IN paints the icon's opaque pixels in the theme colour and keeps its shape.
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item always shows in the bar with its icon; otherwise
        // it is removed.
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable playlists and replays a spinner that was
        // requested before the menu existed. Otherwise the item is removed and the cached
        // reference dropped.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled stays false for items this switch does not claim. Those reach the base class at
        // the end, including the shuffle items after their order change.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows a "no current track" message; no scrolling happens here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, so the list returns to it when the expanded
                // playlist is shown.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are claimed only when a playlist exists; otherwise the base class
                // receives them.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the player's now-playing text, skipping the no-track placeholder, and
                // appends the URI for remote items. Example: "Song A" with remote URI U gives
                // listening_to("Song A") + " " + U.
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + ' ';
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // Last resort: "listening to" followed by the app name.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // Stop is sent to the player as a service intent with its stop action, not as
                    // a method call.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the request codes setRingtoneWithPermission passes for ringtone,
        // notification and alarm. Any other code goes to the base class.
        switch(requestCode) {
            case 1:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes handled by the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingRequestPosition = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener successListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument. The
        // cancel listener covers back-press and outside touches.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, successListener).setNegativeButton(android.R.string.cancel, successListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    // Any outcome other than positive clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio53479.this.pendingRequestCode = -1;
                        Radio53479.this.pendingRequestPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
                        // Request code 50 is what onActivityResult checks for.
                        Radio53479.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio53479.this.pendingRequestCode = -1;
                        Radio53479.this.pendingRequestPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio53479.this.pendingRequestCode = -1;
                Radio53479.this.pendingRequestPosition = -1;
            }
        });
    }

    /**
     * Records the pending request, then runs the storage-permission step. It sets the sound at
     * once if that permission is already held, otherwise asks for it with requestCode as the
     * permission request code, so onRequestPermissionsResult maps it back to a sound type.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestPosition = position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio53479.this.pendingRequestCode = -1;
                                Radio53479.this.pendingRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the requestCode stored at the top unless a
                                // cancel path has cleared it.
                                ActivityCompat.requestPermissions(Radio53479.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53479.this.pendingRequestCode);
                                break;
                            default:
                                Radio53479.this.pendingRequestCode = -1;
                                Radio53479.this.pendingRequestPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio53479.this.pendingRequestCode = -1;
                        Radio53479.this.pendingRequestPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio53479.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: the sound is set immediately and the pending request
            // cleared. Codes other than 1 to 3 do nothing.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestPosition = -1;
        }
    }

    private void setRingtoneFromItem(int position, int type) {
        // "mounted" is Environment.MEDIA_MOUNTED. Without mounted external storage, the only
        // effect is a toast naming the sound type.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and gives the "could not get selected item"
                // toast.
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony. Notification and alarm sounds are still allowed there.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. Its result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types that the callers pass are mapped; anything else
        // throws.
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setCurrentTime(String timeText) {
        // The time view is looked up lazily and cached. onStop does not clear it.
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text survives in saved state even when the view
        // is not available yet.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist leave the menu empty. Each entry's group id is the action
        // and its item id is the playlist position, which onContextItemSelected decodes.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info and is offered for every non-null item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone additionally requires telephony, matching the refusal in
            // setRingtoneFromItem.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receiver type whose onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names must match the reads in onCreate. For example, the pending track goes under
        // GettingTrackInfo and the last bad URI under LastBad7Html.
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // previously stored value is not written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        // -1 means no swatch colour. In that case the control bar keeps its background and only
        // the theme pass runs.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }

        // Passes theme into the colour parameter. A value of -1 makes applyToolbarTheme resolve
        // the colour from the theme attribute.
        this.applyToolbarTheme(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is recreated for a configuration change. onPause clears the flag
        // again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Radio53479_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even while binding is still pending, since bindService already registered the
        // connection. audioService keeps its reference.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // onServiceConnected starts the blinking again while the player is still paused.
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the cached views makes the next syncPlaybackUi rewrite the title. The seek bar
        // is looked up again on the next Stopped broadcast.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }

        this.refreshInProgress = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished detail fetch. Callbacks that still arrive find pendingTrack null
        // and drop their result.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. Without the grant, the pending
        // request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both values must still be pending. The flow then continues to the
                // storage-permission step with the stored code and row.
                if(this.pendingRequestCode != -1 && this.pendingRequestPosition != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder servicePlayer) {
            // Takes the service from the binder's reference. The checks below tolerate an empty
            // reference, while serviceBound is set regardless.
            Radio53479.this.audioService = (AudioService)((ServiceBinder)servicePlayer).serviceRef.get();
            Radio53479.this.serviceBound = true;
            Radio53479.this.syncPlaybackUi();
            // A player paused on this playlist makes the time text blink.
            if(Radio53479.this.audioService != null && Radio53479.this.isPlaybackActive() && Radio53479.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio53479.this.blinker != null) {
                Radio53479.this.blinker.start();
            }

            if(Radio53479.this.playlist != null && Radio53479.this.audioService != null) {
                Playlist servicePlaylist = Radio53479.this.audioService.getPlaylist();
                // When the player already holds the same playlist, the screen adopts the player's
                // instance and rebinds the adapter to it. When the player has no playlist or an
                // empty one, it receives the screen's playlist. When it holds a different
                // playlist, neither side changes.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio53479.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio53479.this.playlist = servicePlaylist;
                        Radio53479.this.audioService.playerType = 3;
                        Radio53479.this.audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio53479.this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio53479.this.audioService.setPlaylist(Radio53479.this.playlist);
                    Radio53479.this.audioService.playerType = 3;
                    Radio53479.this.audioService.setResumeOnLoad(false);
                }

                // An index from the launch intent wins over autoPlayPending. Both are consumed so
                // they play once.
                if(Radio53479.this.autoPlayTrackIndex >= 0) {
                    Radio53479.this.playTrack(Radio53479.this.autoPlayTrackIndex);
                    Radio53479.this.autoPlayTrackIndex = -1;
                    Radio53479.this.autoPlayPending = false;
                } else if(Radio53479.this.autoPlayPending) {
                    Radio53479.this.playTrack(0);
                    Radio53479.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old instance.
            Radio53479.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceCache) {
            // Selects the shared cache file, then merges this page's cache file into it.
            Radio53479.this.audioCacheService = (AudioCacheService)((ServiceBinder)serviceCache).serviceRef.get();
            Radio53479.this.cacheBound = true;
            Radio53479.this.audioCacheService.selectFile("audio_cache.dat");
            Radio53479.this.audioCacheService.loadAndMerge("Radio53479_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Radio53479.this.cacheBound = false;
            // Clears the bound flag and drops cacheManager; audioCacheService keeps its reference.
            Radio53479.this.cacheManager = null;
        }
    };

    /**
     * Reconciles each playlist track's cache record with the files on disk and, when a player is
     * bound, with what is playing. It returns whether any record changed. The activity field must
     * be set before execute, and onPostExecute refreshes the rows only on a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53479 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentList = activity.playlist;
            boolean itemStatusUpdated = false;
            if (currentList != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean downloadQueuingEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current-track markings apply only when the player plays this playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // Placeholder when another playlist is playing. The isCurrentPlaylist
                        // checks below gate every current-track update anyway.
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String id = track.uri;
                            boolean sameAsCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem item = activity.audioCacheService.getItem(id);
                                // A record flagged downloaded loses the flag when caching is off
                                // or its file is gone. A record in DOWNLOADED state without the
                                // flag gets the flag back if the file exists; otherwise it is
                                // reset to NONE.
                                if (item.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        itemStatusUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    itemStatusUpdated = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Queued tracks start downloading when auto-download is on, but
                                // only if they are downloadable and not live streams.
                                if (downloadQueuingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !sameAsCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        itemStatusUpdated = true;
                                    }
                                }
                            }

                            // The player's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. Other player states leave it alone.
                            if (isCurrentPlaylist && sameAsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }

                                    itemStatusUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    itemStatusUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file-versus-record reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String id = track.uri;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem item = activity.audioCacheService.getItem(id);
                                if (item.downloaded) {
                                    boolean isCached = cacheEnabled && activity.isCachedFilePresent(item.fileName);

                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        itemStatusUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.isCachedFilePresent(item.fileName);

                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    itemStatusUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boxed flag is unboxed in onPostExecute.
            return new Boolean(itemStatusUpdated);
        }

        @Override
        protected final void onPostExecute(Object infoResult) {
            Boolean statusChanged = (Boolean) infoResult;
            // A cancelled task or an unchanged cache leaves the rows alone.
            if (!isCancelled() && statusChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Each tick flips the elapsed-time text between visible and invisible. It is started while the
     * player is paused; every stop path also makes the view visible, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Radio53479.this.timeCurrentView != null) {
                if(Radio53479.this.blinkVisible) {
                    Radio53479.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio53479.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio53479.this.blinkVisible = !Radio53479.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the player position every second while playing, using the seek bar and time text when
     * the seek bar exists and only the time text otherwise. It reposts itself only while isPlaying
     * holds, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio53479.this.audioService != null) {
                if(Radio53479.this.seekBar != null) {
                    int currentPosition = Radio53479.this.audioService.getCurrentPosition();
                    // -1 means no position. The seek bar still receives -1, and the text reads
                    // 0:00.
                    if(currentPosition != -1) {
                        String currentPositionText = TimeFormatter.format(currentPosition);
                        Radio53479.this.seekBar.setProgress(currentPosition);
                        Radio53479.this.setCurrentTime(currentPositionText);
                    } else {
                        Radio53479.this.seekBar.setProgress(currentPosition);
                        Radio53479.this.setCurrentTime("0:00");
                    }

                    if(Radio53479.this.audioService.isPlaying()) {
                        // Reposted on the seek bar because it is known non-null in this branch.
                        Radio53479.this.seekBar.postDelayed(Radio53479.this.progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = Radio53479.this.audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        String currentPositionText = TimeFormatter.format(currentPosition);
                        Radio53479.this.setCurrentTime(currentPositionText);
                    } else {
                        Radio53479.this.setCurrentTime("0:00");
                    }

                    if(Radio53479.this.audioService.isPlaying()) {
                        // Reposted on the time view, which setCurrentTime has just looked up.
                        Radio53479.this.timeCurrentView.postDelayed(Radio53479.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if(this.playlist != null) {
            // The index is set on the playlist before the item is fetched, so the player's
            // playlist already points at the chosen track.
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
        if(adapter != null) {
            // The item comes from the adapter, so a position outside its data leaves item null and
            // nothing plays.
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null) {
            if(this.audioService != null) {
                // The player gets this playlist and a PLAY intent carrying the index. Dropping
                // trackTitleView lets syncPlaybackUi rewrite the title.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setResumeOnLoad(false);
                Intent playerIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", position);
                this.startService(playerIntent);
                this.trackTitleView = null;
                // Without a live binding, the same PLAY intent is also used to bind, and
                // onServiceConnected then syncs the UI. Otherwise the sync runs at once.
                if(!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(playerIntent, this.playerConnection, BIND_AUTO_CREATE);
                } else {
                    this.syncPlaybackUi();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id, as set in onCreateItemContextMenu.
        int position = item.getItemId();
        // The ringtone groups 1 to 3 first check the write-settings grant, which API 22 and below
        // always have. That leads to the storage permission and then the sound.
        if(position != -1) {
            String description;
            Intent cacheIntent;
            switch(item.getGroupId()) {
                case 1:
                    // Ignored unless this sound kind is enabled; the item still counts as handled.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);
                            if(track != null) {
                                // describeTrack gives the text to share. Missing track or playlist
                                // shows an error toast, and no share starts.
                                description = this.describeTrack(track);
                                if(description.length() == 0) {
                                    description = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            track.type.isLiveStream();
                            // Group 6 records the track and opens the wait dialog. Its
                            // onPrepareDialog starts the detail fetch.
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents from matching earlier
                            // ones built for the same intents.
                            int requestCode = RequestCodeGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            // The PLAY intent carries the track index, player type 3, playlist id,
                            // manager action prefix and title. It also carries a PendingIntent
                            // that reloads the saved playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX", Radio53479_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio53479_PlaylistManager.buildLoadIntent(this, "Radio53479_playlist.json");
                            // FLAG_IMMUTABLE keeps the receiver from changing the wrapped intents'
                            // extras.
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if(autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // The bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with the URI and the auto-play intent starts the service.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Group 12 downloads without auto-play, only for downloadable tracks that are
                    // not live streams.
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download only when the cache service is bound; otherwise
                    // it does nothing.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the row is the player's current
                    // track on this same playlist.
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }

                        if(isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setResumeOnLoad(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }

                        if(isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setResumeOnLoad(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 resets the stored progress to 0, stopping the player first if the row
                // is its current track. The rows refresh only when something was done.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        boolean isCurrentTrack = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }

                        if(isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setResumeOnLoad(false);
                            // Stops through a direct call on the player, not through a service
                            // intent.
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                            }

                            handled = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(position), 0);
                            handled = true;
                        }

                        if(handled) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file, directly through the bound service or else
                    // through a DELETE intent.
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", track.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class and do not return true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent playerIntent;
            if(id == R.id.play) {
                // Play gives the player this playlist and a PLAY intent. The track index comes
                // from the playlist, or 0 when no playlist exists.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    playerIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // A playlist with no current index yields -1, which is sent unchanged.
                    int playTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", playTrackIndex);
                    playerIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                    this.startService(playerIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Previous and Next go to the player when it plays this playlist. Otherwise they
                // only move the screen playlist's index and redraw the rows, without starting
                // playback.
                if(this.isPlaybackActive()) {
                    playerIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(playerIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaybackActive()) {
                    playerIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(playerIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective order, which
                // includes the stored preference.
                if(this.getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step. Without a playlist it starts from OFF.
                Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(currentRepeatMode) {
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        boolean result = false;
        // Null is never new. Any other string is new unless it equals lastBadHtml exactly.
        if(html != null && !html.equals(this.lastBadHtml)) {
            result = true;
        }

        return result;
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // The Toast is created once with empty text. Later calls replace its text and show it
            // again.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a player or a new playlist. When the player holds no playlist, the
        // new one is simply handed over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist curPlaylist = this.audioService.getPlaylist();
            if(curPlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // When the player's playlist no longer matches the screen's, the player's track is
                // carried over only if it is the same logical playlist. A different playlist makes
                // the method return without replacing anything.
                if(!curPlaylist.matches(this.playlist)) {
                    if(!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's own index is kept if its item equals the playing item.
                    // Otherwise the playing item is looked up in the new list by item, then by
                    // URI. Example: the player plays X at index 3, the new list holds X at 5, so
                    // the index becomes 5.
                    int newCurrentTrack = curPlaylist.getCurrentIndex();
                    if(newCurrentTrack == -1 || !AudioItem.areSame(curPlaylist.getItem(newCurrentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            newCurrentTrack = newPlaylist.indexOf(currentItem);
                            if(newCurrentTrack == -1) {
                                newCurrentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }

                // The new playlist takes over the player's playback state before it replaces the
                // player's playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        // Clears the pending fetch at once. The dialog swap is posted to the main thread through
        // handler, since fetch callbacks call this method.
        this.pendingTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the wait dialog so it is rebuilt for the next request.
                    Radio53479.this.removeDialog(3);
                    String shoutcastText;
                    // Compared by identity with the value returned by ShoutcastInfo.empty().
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added below the station title after a blank
                        // line. Example: "Station", line break, blank line, "Song".
                        Radio53479.this.trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newLine + newLine + info.getSongTitle() : track.title;
                        StringBuilder sbShoutcastInfo = new StringBuilder();
                        // A streamStatus of 0 is shown as offline; any other value is shown as
                        // online.
                        sbShoutcastInfo.append(Radio53479.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        sbShoutcastInfo.append(Radio53479.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(newLine);
                        sbShoutcastInfo.append(Radio53479.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(newLine);
                        sbShoutcastInfo.append(Radio53479.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(newLine);
                        sbShoutcastInfo.append(Radio53479.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        shoutcastText = sbShoutcastInfo.toString();
                    } else {
                        Radio53479.this.trackInfoTitle = track.title;
                        shoutcastText = "";
                    }

                    Radio53479.this.trackInfoShoutcast = shoutcastText;
                    // Stream entries have no artist, album or year, so those sections stay hidden
                    // in onPrepareDialog.
                    Radio53479.this.trackInfoArtist = "";
                    Radio53479.this.trackInfoAlbum = "";
                    Radio53479.this.trackInfoYear = "";
                    Radio53479.this.trackInfoDescription = track.description;
                    Radio53479.this.trackInfoScrollY = 0;
                    Radio53479.this.showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields just set.
                    Radio53479.this.showDialog(2);
                    Radio53479.this.isNewHtml(track.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem track) {
        // Returns listening_to(text). Example: title "T", artist "A", album "B" gives "T (A, B)".
        // A remote item adds a space and its URI, and an item without a title uses the URI alone.
        String description = "";
        if(track != null) {
            String title = track.title;
            if(title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details list only the non-empty parts, comma-separated: artist, then album,
                // then year.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if(track.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    description = title;
                }
            } else {
                String streamUrl = track.uri;
                if(streamUrl != null && streamUrl.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when the description
        // stayed empty.
        return this.getString(R.string.listening_to, new Object[]{description});
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK or a cancel clears showingTrackInfo, so the dialog is not re-flagged after
                // recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio53479.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio53479.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch. It also removes the dialog so the
                // next request rebuilds it and fetches again. Nothing happens when no task is
                // pending.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(Radio53479.this.pendingTask != null) {
                            Radio53479.this.pendingTask.cancel(true);
                            Radio53479.this.pendingTask = null;
                            Radio53479.this.pendingTrack = null;
                            Radio53479.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills the five sections in turn. Each section's heading, rule and text show only
                // when its string is non-empty; otherwise all three are hidden.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty title shows the "track has no title" text.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the saved scroll applies after the dialog has laid out the
                            // text.
                            final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, Radio53479.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The prepare step of dialog 3 starts the detail fetch for pendingTrack. A
                // restored wait dialog fetches again this way.
                final AudioItem item = this.pendingTrack;
                if(item != null) {
                    // Live streams get stream info in the dialog. Other items get their tags shown
                    // as a toast.
                    if(item.type.isLiveStream()) {
                        boolean isNewUrl = this.isNewHtml(item.uri);
                        // A URI equal to lastBadHtml skips the network fetch and shows the dialog
                        // without stream info.
                        if(isNewUrl) {
                            this.pendingTrack = item;
                            MetadataFetchTask.ResultListener streamInfoListener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    final AudioItem result = item;
                                    if(!result.isSameAs(item)) {
                                        if(Radio53479.this.handler != null) {
                                            Radio53479.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio53479.this.removeDialog(3);
                                                }
                                            });
                                        }
                                    } else if(info != null) {
                                        // The identity check drops results that arrive after
                                        // cancel, onDestroy or a newer request changed
                                        // pendingTrack.
                                        if(Radio53479.this.pendingTrack == result) {
                                            if(info != ShoutcastInfo.empty()) {
                                                // A non-empty result clears lastBadHtml.
                                                Radio53479.this.lastBadHtml = null;
                                            }

                                            Radio53479.this.showTrackInfo(result, info);
                                        }
                                    } else {
                                        Radio53479.this.pendingTask = null;
                                        Radio53479.this.pendingTrack = null;
                                        if(Radio53479.this.handler != null) {
                                            Radio53479.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio53479.this.removeDialog(3);
                                                    Radio53479.this.showToast(Radio53479.this.getString(R.string.unable_to_get_track_info));
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamInfoListener);
                            // Kept in pendingTask so a cancel or onDestroy can stop it.
                            this.pendingTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrack = item;
                        TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                final AudioItem result = item;
                                if(!result.isSameAs(item)) {
                                    if(Radio53479.this.handler != null) {
                                        Radio53479.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio53479.this.removeDialog(3);
                                            }
                                        });
                                    }
                                } else if(Radio53479.this.pendingTrack == result) {
                                    Radio53479.this.pendingTask = null;
                                    Radio53479.this.pendingTrack = null;
                                    if(Radio53479.this.handler != null) {
                                        Radio53479.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio53479.this.removeDialog(3);
                                                StringBuilder infoBuilder = new StringBuilder();
                                                // The toast joins artist, album with the year in
                                                // parentheses, and URI, separated by blank lines. A
                                                // year without an album stands alone. Example:
                                                // artist "A", album "B", year "Y", URI "u" gives
                                                // "A", blank line, "B (Y)", blank line, "u".
                                                String artist = info != null ? info.artist : null;
                                                if(artist != null && artist.length() > 0) {
                                                    infoBuilder.append(artist);
                                                }

                                                String album = info != null ? info.album : null;
                                                if(album != null && album.length() > 0) {
                                                    if(infoBuilder.length() > 0) {
                                                        infoBuilder.append("\n\n");
                                                    }

                                                    infoBuilder.append(album);
                                                    String year = info != null ? info.year : null;
                                                    if(year != null && year.length() > 0) {
                                                        infoBuilder.append(" (").append(year).append(')');
                                                    }
                                                } else {
                                                    String year = info != null ? info.year : null;
                                                    if(year != null && year.length() > 0) {
                                                        if(infoBuilder.length() > 0) {
                                                            infoBuilder.append("\n\n");
                                                        }

                                                        infoBuilder.append(year);
                                                    }
                                                }

                                                String streamUrl = result.uri;
                                                if(streamUrl != null && streamUrl.length() > 0) {
                                                    if(infoBuilder.length() > 0) {
                                                        infoBuilder.append("\n\n");
                                                    }

                                                    infoBuilder.append(streamUrl);
                                                }

                                                if(infoBuilder.length() > 0) {
                                                    Radio53479.this.showToast(infoBuilder.toString());
                                                } else {
                                                    Radio53479.this.showToast(Radio53479.this.getString(R.string.track_has_no_title));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Asset items are read through an AssetFileDescriptor. Other items go to
                        // MetadataTask by URI.
                        if(item.isAsset()) {
                            AssetInfoTask assetFileTask = new AssetInfoTask(fileInfoListener);
                            this.pendingTask = assetFileTask;

                            try {
                                String ringtoneFile = item.uri;
                                // Asset tracks are stored relative to the playlist's folder. An
                                // empty or null folder means the uri is already the asset path.
                                // A restored wait dialog can get here before the playlist has loaded;
                                // its folder is the page's own, the first part of its storage key.
                                String fd = this.playlist != null ? this.playlist.folder : "Radio53479";
                                if(fd != null && !"".equals(fd)) {
                                    ringtoneFile = fd + "/" + ringtoneFile;
                                }

                                // openFd throws IOException when the asset cannot be opened. The
                                // handler below then shows title and URI.
                                AssetFileDescriptor assetFd = this.getAssets().openFd(ringtoneFile);
                                assetFileTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingTrack = null;
                                if(this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio53479.this.removeDialog(3);
                                            if(item != null) {
                                                Radio53479.this.showToast((new StringBuilder()).append(item.title).append('\n').append('\n').append(item.uri).toString());
                                            } else {
                                                Radio53479.this.showToast(Radio53479.this.getString(R.string.track_has_no_title));
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(fileInfoListener);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio53479.this.removeDialog(3);
                            Radio53479.this.showToast(Radio53479.this.getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the playlist from the
     * manager's static slot. NOT_LOADED falls back to an expansion, SAVED is ignored, and ERROR
     * only ends the spinner for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean currentUpdating;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder curOrder;
            String status;
            if("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                currentUpdating = false;
                // Evaluated before the screen's playlist is replaced. The player follows the new
                // list only if it had no playlist or held the one being replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentUpdating = true;
                }
                // The new playlist always starts with repeat off and the effective shuffle order.
                repeatMode = getRepeatModeForLoad();
                curOrder = getPlaylistOrder();
                newPlaylist = Radio53479_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = curOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the adopted playlist back through the manager's SAVE request.
                    savePlaylist();
                    if (currentUpdating) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Re-arms the blinker when the player is paused on this playlist.
                    if(audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentUpdating = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentUpdating = true;
                }
                repeatMode = getRepeatModeForLoad();
                curOrder = getPlaylistOrder();
                newPlaylist = Radio53479_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = curOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (currentUpdating) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if(!"com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                status = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. It is registered in onStart
     * and removed in onStop.
     */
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
     * Mirrors the player's broadcasts onto the controls, but only while the player plays this
     * screen's playlist. TRACK_CHANGED is accepted by the filter and causes no change here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio53479.this.isPlaybackActive()) {
                if("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing sets the title, shows pause, stops the blinker with the time
                        // visible, and resets progress to 0:00.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            Radio53479.this.updatePlayButtons(true);
                            if(Radio53479.this.blinker != null && timeCurrentView != null) {
                                Radio53479.this.blinker.stop();
                                Radio53479.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(Radio53479.this.seekBar != null) {
                                Radio53479.this.seekBar.setProgress(0);
                            }

                            Radio53479.this.setCurrentTime("0:00");
                            break;

                        // Stopped looks up the seek bar, which fixes it for later progress
                        // updates. It resets progress, shows play and stops the blinker. It also
                        // blanks the title unless the title is the no-track placeholder.
                        case Stopped:
                            if(Radio53479.this.seekBar == null) {
                                Radio53479.this.seekBar = (SeekBar)Radio53479.this.findViewById(R.id.seekbar);
                            }

                            if(Radio53479.this.seekBar != null) {
                                Radio53479.this.seekBar.setProgress(0);
                            }

                            Radio53479.this.setCurrentTime("0:00");
                            Radio53479.this.updatePlayButtons(false);
                            if(Radio53479.this.blinker != null && timeCurrentView != null) {
                                Radio53479.this.blinker.stop();
                                Radio53479.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(statusText != null && !statusText.equals(Radio53479.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing resyncs title, time and the progress loop, then shows pause.
                        case Playing:
                            syncPlaybackUi();
                            Radio53479.this.updatePlayButtons(true);
                            if(Radio53479.this.blinker != null && timeCurrentView != null) {
                                Radio53479.this.blinker.stop();
                                Radio53479.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            Radio53479.this.updatePlayButtons(false);
                            if(Radio53479.this.blinker != null) {
                                Radio53479.this.blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their play-state markers follow.
                    RecyclerView.Adapter adapter = Radio53479.this.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio53479.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                        Radio53479.this.seekBar.setProgress(currentPosition);
                        String currentPositionText = TimeFormatter.format(currentPosition);
                        Radio53479.this.setCurrentTime(currentPositionText);
                    } else {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                        String currentPositionText = TimeFormatter.format(currentPosition);
                        Radio53479.this.setCurrentTime(currentPositionText);
                    }

                } else if("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. A text that arrives while the
                    // player is stopped blanks the title, unless the title already shows the
                    // placeholder.
                    if(trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = Radio53479.this.getString(R.string.no_track);
                    } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio53479.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }

                    setTrackTitle(trackTitle);
                } else if(!"com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
                    // The player's error message replaces the title when present.
                    String errMsg = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                    if(errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // Nothing happens before the RecyclerView exists.
        if(this.recycler == null) {
            return;
        }

        if(this.recycler.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener. Later refreshes only swap its playlist.
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53479));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if(pref != null) {
            // Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
            int index = pref.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the player is stopped, or if it
                // is paused on another playlist. The requested index is consumed either way.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                // Without a requested index or pending auto-play, it returns early and
                // autoPlayPending stays as it is.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }

            // Cleared after any auto-play decision that had a bound player, whether or not
            // playback started.
            this.autoPlayPending = false;
        }
    }

}
