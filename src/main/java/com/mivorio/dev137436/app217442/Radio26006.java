/*
 * Runs one radio station page: it shows a playlist in a RecyclerView, drives the bound
 * AudioService with intents, and mirrors the service's broadcasts in the play and pause buttons,
 * the seek bar and the title line. The list is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, requested from Radio26006_PlaylistManager, which is started as a
 * service to load, expand or save it. Its answers come back as local broadcasts that
 * PlaylistManagerReceiver passes to adoptPlaylist. The service binding and both receivers live
 * from onStart to onStop. A row's track-info menu item opens wait dialog 3, whose preparation
 * starts a background lookup; the result fills the trackInfo fields shown by dialog 2, and the
 * saved instance state carries them across a rotation.
 */
package com.mivorio.dev137436.app217442;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station page of Radio26006: its list comes from its playlist manager (the arrays hold a
 * playlist link), plays through AudioService, and shows track info through the nested
 * Radio26006ResultListener, Radio26006TrackInfoCallback, Radio26006ShowInfoRunnable and
 * Radio26006ErrorRunnable.
 */
public class Radio26006 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of the saved playlist file that the manager loads from and saves to; it is sent with
     * every load, expand and save request.
     */
    private static final String PLAYLIST_FILE = "Radio26006_playlist.json";
    /**
     * Key given to each PlaylistExpander this page builds, both for the resource list and for the
     * empty list set before an expansion.
     */
    private static final String STORAGE_KEY = "Radio26006/radio_playlist_217442_137436_26006";
    /**
     * Prefixes joined to short names to build extra keys and broadcast actions; for example,
     * MANAGER_EXTRA + "FILENAME" is the file-name extra.
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev137436.app217442.PlaylistManager.extra.";
    private static final String AUDIO_BROADCAST = "com.mivorio.dev137436.app217442.broadcast.";
    private static final String AUDIO_EXTRA = "com.mivorio.dev137436.app217442.extra.";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, the age limit for a saved copy in a normal
     * load.
     */
    private static final long DAY_MILLIS = 86400000L;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;
    /**
     * Null until the resource list is built or a loaded one is adopted; it is replaced by the
     * service's copy when both hold the same list.
     */
    private Playlist playlist;
    /**
     * Set once in onCreate; it decides whether the manager, the refresh item and saving on stop
     * are used at all.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver playlistReceiver;
    private BroadcastReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Records what bindService returned, so onStop unbinds only a binding that was made, and
     * onStart never binds twice.
     */
    private boolean serviceBound;
    private View playButton;
    private View pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text put in the title line; it is kept so that a rotation restores it before the
     * service is connected again.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshInProgress;
    /**
     * Flipped on each blinker tick. Because it starts as false, the first tick hides the label.
     */
    private boolean blinkVisible;
    private Toast toast;
    /**
     * Created with the activity on the main thread, so the runnables posted here run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Content of dialog 2. It is set only when that dialog is built and is read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running lookup, if any; it is cancelled when the page is destroyed or the wait dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while a lookup is pending. It is saved across a rotation so that dialog 3, when
     * restored, starts the lookup again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Stream URI whose status page last failed with BAD_PAGE or NO_PAGE; isNewHtml skips it. It is
     * set by the fetch listener.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is up with filled fields; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of dialog 2's text. It is saved on rotation and reset to 0 for each new entry.
     */
    int trackInfoScrollY;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, since onStart registers both receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26006_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote; the keys must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // Checks the track-type and file arrays to decide whether the list has to be fetched
        // through the manager.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio26006_track_types, R.array.Radio26006_track_files);
        // While the manager is busy, its broadcast brings the playlist once onStart has registered
        // the receiver.
        if (Radio26006_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an expansion shows refresh progress; a plain load that is still running shows
            // none.
            if (Radio26006_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else if (playlistExpandable) {
            // With track info on screen any saved copy is taken (max age 0), so the entry the
            // dialog shows stays in the list; otherwise a copy up to a day old.
            loadPlaylist(showingTrackInfo || gettingTrackInfoItem != null ? 0L : DAY_MILLIS);
        } else {
            // A non-expandable list needs no manager: it is built synchronously from the four
            // arrays and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = STORAGE_KEY;
            playlist = expander.loadResources(this, R.array.Radio26006_track_files, R.array.Radio26006_track_titles,
                    R.array.Radio26006_track_descriptions, R.array.Radio26006_track_types).build();
            refreshPlaylistView();
        }

        // Lets the volume keys set the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if needed. Player type 3 is the same value this
            // page assigns to audioService.playerType.
            Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this, AudioService.class);
            intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
            serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter audioFilter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
        audioFilter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
        audioFilter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction(AUDIO_BROADCAST + "ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        // Registered here and unregistered in onStop, so the page reacts to broadcasts only
        // between those calls.
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);

        // Must build the same prefix that PlaylistManagerReceiver compares against.
        String prefix = Radio26006_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        // If the service is not connected yet, isPlaybackActive fails and does nothing here;
        // onServiceConnected syncs again later.
        syncPlaybackUi();
    }

    /** Back on the screen, an expanded list is refreshed again, a saved one reloaded if fresh. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            // Statuses other than EXPANDED and SAVED start no request here.
            PlaylistStatus status = Radio26006_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored so that refreshPlaylistView can scroll back to this row later.
        saveListPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the manager is already saving or expanding, no second save is sent; an expansion
        // requested here saves its own result.
        if (playlistExpandable && !Radio26006_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            // After unbinding, the flag lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Leaves the time label visible, whatever phase the blinker was in.
        stopBlinking();
        // Also drops a pending progress request. onCreate or onRestart shows progress again if an
        // expansion is still running.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Passing true lets a running lookup be interrupted. The callbacks hold this activity,
            // so leaving the lookup running would keep it alive.
            trackInfoTask.cancel(true);
        }
        // Empties both fields, so nothing refers to the task that was just cancelled.
        clearLookupState(this);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is written. When the key is absent, restoring gives null, so no
        // lookup restarts.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view, because the field holds only the value from the
        // last restore or reset.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putString("StatusText", statusText);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A null result from serviceRef.get() leaves audioService null, and the checks below
            // then skip the playlist exchange.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's copy of this list is adopted, so its index and state show here; a
                // service with no list takes this one, one playing another page's list keeps it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty service is given this page's list and marked with player type 3, as
                    // onStart's bind intent does.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    refreshPlaylistView();
                }
            }
            // Runs even when no list was exchanged, so the controls show the service's state for
            // this page's list.
            syncPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no copy
        // within maxAgeMillis exists.
        Intent intent = Radio26006_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Has the manager fetch the playlist link again; the expanded list is saved for the next start. */
    private void expandPlaylist() {
        // An empty list that carries only the storage key becomes the manager's current playlist
        // before the EXPAND request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = STORAGE_KEY;
        Radio26006_PlaylistManager.setCurrentPlaylist(expander.build());
        // Uses the application context, so the request does not depend on this activity instance.
        Intent intent = new Intent(Radio26006_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Radio26006_PlaylistManager.class);
        // The four array ids let the manager read the same resources that the non-expandable path
        // reads here.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio26006_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio26006_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio26006_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio26006_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Radio26006_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio26006_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The list travels through the manager's static current-playlist slot. It is set before
        // the service handles SAVE, because the intent carries only the file name.
        Radio26006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Before the menu exists the request is kept and replayed in onCreateOptionsMenu. */
    private void showRefreshProgress() {
        // For example, when called from onCreate before the menu exists, the item is null, so the
        // flag becomes true. The later call from onCreateOptionsMenu finds the item, expands it
        // and sets the flag back to false.
        refreshInProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the progress display.
            refreshMenuItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    /**
     * A loaded or expanded list replaces this page's; the service takes it when it holds none or
     * this page's list, with the track that is on kept at its place.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // A null list from the manager changes nothing, not even the view.
        if (newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The order set here or on the service's copy carries over; the repeat mode is off.
        Playlist previous = newPlaylist.isSamePlaylist(servicePlaylist) ? servicePlaylist : playlist;
        if (previous != null) {
            newPlaylist.playbackOrder = previous.playbackOrder;
        }
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        // The service takes the new list only when it holds none or holds this same list, so
        // playback of another page's list is left alone.
        if (audioService != null && (servicePlaylist == null || newPlaylist.isSamePlaylist(servicePlaylist))) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
                // When the item is not found, index is -1, and the row is looked up by its URI
                // instead; the list's current index is then moved to that row.
                int index = newPlaylist.indexOf(current);
                newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(current.uri));
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
        // The page switches to the new list in any case, even when the service kept another list.
        playlist = newPlaylist;
        refreshPlaylistView();
        syncPlaybackUi();
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the list.
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio26006));
        } else {
            adapter.setPlaylist(playlist);
        }
        // Scrolls to the row saved by saveListPosition; 0 is used when nothing was saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which
        // is clamped to 0. commit writes synchronously before returning.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0)).commit();
    }

    /** True when the service plays (or holds) this page's list. */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void syncPlaybackUi() {
        if (isPlaybackActive()) {
            // Title and time are set only when a track is loaded; the buttons are set either way.
            if (audioService.hasTrack()) {
                setTrackTitle(audioService.getNowPlayingText());
                // Negative positions are clamped to 0, so the seek bar and label never show less
                // than zero.
                setCurrentTime(Math.max(audioService.getCurrentPosition(), 0));
            }
            updatePlayButtons(audioService.isPlaying());
            // A paused player starts the blinker; otherwise the label keeps its current state.
            if (audioService.isPaused()) {
                blinker.start();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause while playing, play otherwise.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTime(int position) {
        seekBar.setProgress(position);
        timeCurrentView.setText(TimeFormatter.format(position));
    }

    private void setTrackTitle(String title) {
        // Kept for onSaveInstanceState, so the title line survives a rotation.
        statusText = title;
        trackTitleView.setText(title);
    }

    private void showToast(String text) {
        // A single toast is reused, so quick taps replace its text instead of queueing more
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /** Flips the time label while the player is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private void stopBlinking() {
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which come from rows without a valid adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(int position) {
        // Needs a list, a connected service and an index inside the list; otherwise the tap does
        // nothing.
        if (playlist != null && audioService != null && playlist.isValidIndex(position)) {
            // The list's current index is moved first, so the service, which receives the list
            // next, starts from the chosen row.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Called before the play intent is sent.
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            // The service receives the row's index in the play intent as well.
            intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", position);
            startService(intent);
        }
    }

    private void sendToPlayer(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the page's list to the service and plays from the list's current index.
            // Without a service or a list, play does nothing.
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                intent.putExtra(AUDIO_EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                intent.putExtra(AUDIO_EXTRA + "PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // Pause and stop go through the service's own action names, and only while it is
            // connected.
            if (audioService != null) {
                sendToPlayer(audioService.getPauseAction());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendToPlayer(audioService.getStopAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service moves only when it plays this list; otherwise only the selection here.
            if (isPlaybackActive()) {
                sendToPlayer(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (playlist != null) {
                // SEQUENTIAL turns into SHUFFLE; any other order turns into SEQUENTIAL. The toast
                // text follows the same test.
                boolean shuffle = playlist.playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL;
                playlist.playbackOrder = shuffle ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
                showToast(getString(shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            if (playlist != null) {
                // Each press cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF; any other
                // value goes to OFF.
                switch (playlist.repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /** The service's list (when it plays this one) and this page's list get the mode together. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (isPlaybackActive()) {
            audioService.setRepeatMode(mode);
        }
        playlist.repeatMode = mode;
        // Menu choices pass null, so they change the mode without a toast.
        if (toastText != null) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // This page offers no share item.
        menu.removeItem(R.id.share);
        // Only an expandable list gets the refresh item. Otherwise the item is removed and its
        // reference cleared, so showRefreshProgress only sets the flag.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The super call receives the inflater and the menu, plus false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // On this page the item always answers with the no-current-track toast; nothing is
                // scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Saved before the refresh, because the refreshed list scrolls back to the saved
                // row.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_off:
                return setRepeatModeFromMenu(Playlist.RepeatMode.OFF);
            case R.id.repeat_mode_single:
                return setRepeatModeFromMenu(Playlist.RepeatMode.ONE_TRACK);
            case R.id.repeat_mode_all:
                return setRepeatModeFromMenu(Playlist.RepeatMode.ALL_TRACKS);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean setRepeatModeFromMenu(Playlist.RepeatMode mode) {
        if (playlist == null) {
            // Returning false leaves the choice unhandled when there is no list.
            return false;
        }
        setRepeatMode(mode, null);
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item's id carries the row position, which onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is "track info"; the item's id is the row's position.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            // The item is stored before showDialog, because preparing dialog 3 reads it to start
            // the lookup.
            gettingTrackInfoItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** True for a URI other than the last one whose status page was missing or bad. */
    private boolean isNewHtml(String uri) {
        // A null URI counts as not new. In that case startTrackInfoLookup shows the entry without
        // querying the stream.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows a stream's status (null or ShoutcastInfo.empty() for none) in dialog 2. Posted, as it
     * may come while dialog 3 is being prepared.
     */
    static void handleResult(final Radio26006 radio, final AudioItem item, final ShoutcastInfo info) {
        // Cleared right away, before the post, so a rotation in between does not start the lookup
        // again.
        clearLookupState(radio);
        radio.handler.post(new Runnable() {
            @Override
            public void run() {
                // The wait dialog is removed, not just dismissed, so it is not restored later.
                radio.removeDialog(3);
                String eol = System.getProperty("line.separator");
                if (info != null && info != ShoutcastInfo.empty()) {
                    // For example, with the title "Station" and the song "Song", the result is
                    // "Station", two line separators, then "Song". An empty song title leaves just
                    // the item's title.
                    radio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                    // The status reads online for any non-zero streamStatus, followed by one line
                    // each for listeners, peak, maximum and bitrate.
                    radio.trackInfoShoutcast = radio.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                            + radio.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                            + radio.getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                            + radio.getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    radio.trackInfoTitle = item.title;
                    radio.trackInfoShoutcast = "";
                }
                // Blank fields make showSection hide the artist, album and year sections.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoDescription = item.description;
                resetTrackInfoScroll(radio);
                // Set before showDialog, because onPrepareDialog fills dialog 2 only while this
                // flag is true.
                radio.showingTrackInfo = true;
                prepareInfoDialog(radio);
                radio.showDialog(2);
            }
        });
    }

    /** The lookup is over: nothing is left to cancel, nor to start again after a rotation. */
    static void clearLookupState(Radio26006 radio) {
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
    }

    /** New fields are shown from their top. */
    static void resetTrackInfoScroll(Radio26006 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** Dialog 2 is built afresh for the new entry. */
    static void prepareInfoDialog(Radio26006 radio) {
        radio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Stored for onPrepareDialog and onSaveInstanceState. A new view replaces the old
                // one each time dialog 2 is rebuilt.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears the flag, so a later rotation does not
                        // bring the dialog back.
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, closed)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the task and clears the pending item, so
                        // nothing restarts, and removes the dialog so it is not restored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        clearLookupState(Radio26006.this);
                        removeDialog(3);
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
        // Filled only while the flag is set, from the fields that the result handlers or a restore
        // provided.
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted: before layout the scroll would be clamped to 0.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Runs on every preparation of dialog 3, both the first and the one after a restore,
            // where gettingTrackInfoItem came back from the saved state.
            startTrackInfoLookup();
        }
    }

    /** A section of dialog 2 shows only when its text is not empty. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // For null or empty text, the heading, the line and the text all become GONE; otherwise
        // all three become VISIBLE.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Runs while dialog 3 is prepared, so a rotation starts the saved lookup again. A stream's
     * status comes from its 7.html (not asked again after a bad one), a file's or asset's tags
     * from the file.
     */
    private void startTrackInfoLookup() {
        final AudioItem item = gettingTrackInfoItem;
        if (item == null) {
            // With no pending item, the wait dialog is removed and a toast reports the failure;
            // dialog 2 is not shown.
            handler.post(new Radio26006ErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
                // The listener passes a result to handleResult, while BAD_PAGE and NO_PAGE errors
                // only record the URI.
                MetadataFetchTask task = new MetadataFetchTask(new Radio26006ResultListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // A URI that already failed shows the entry without a stream status, and no new
                // query is made.
                handleResult(this, item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            try {
                // A restored wait dialog can get here before the playlist has loaded;
                // its folder is the page's own, the first part of its storage key.
                String folder = playlist != null ? playlist.folder : "Radio26006";
                // For example, folder "Radio26006" and URI "a.mp3" open "Radio26006/a.mp3"; an
                // empty folder opens the URI as it is.
                AssetFileDescriptor file = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetInfoTask task = new AssetInfoTask(new Radio26006TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                // If the asset cannot be opened, the entry is shown with only its title and
                // description.
                handler.post(new Radio26006ShowInfoRunnable(this, item));
            }
        } else {
            // Any other item has its tags read from its URI, and the result goes to the same
            // callback that assets use.
            MetadataTask task = new MetadataTask(new Radio26006TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Radio26006_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                // A loaded saved copy is adopted; no progress indicator was shown for a plain
                // load.
                adoptPlaylist(Radio26006_PlaylistManager.getCurrentPlaylist());
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved copy (or a stale one): the playlist link is fetched again.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                adoptPlaylist(Radio26006_PlaylistManager.getCurrentPlaylist());
                hideRefreshProgress();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                hideRefreshProgress();
            }
        }
    }

    private class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another page's playback leaves these controls alone.
            if (!isPlaybackActive()) {
                return;
            }
            String action = intent.getAction();
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                // valueOf needs the STATE extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AUDIO_EXTRA + "STATE"))) {
                    case Preparing:
                        // Preparing resets the time to 0 and shows pause already, before playback
                        // starts.
                        setCurrentTime(0);
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Playing:
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        blinker.start();
                        break;
                    case Stopped:
                        // Stopped resets the time to 0 and shows play; states not listed change
                        // nothing.
                        setCurrentTime(0);
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
            } else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing position extra counts as 0.
                setCurrentTime(intent.getIntExtra(AUDIO_EXTRA + "SEEK_POSITION", 0));
            } else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(AUDIO_EXTRA + "NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string instead.
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(AUDIO_EXTRA + "ERROR_MESSAGE");
                // An error without a message keeps the current title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Connects a stream-status fetch to handleResult for one item; error codes only mark bad
     * pages.
     */
    static final class Radio26006ResultListener implements MetadataFetchTask.ResultListener {
        final Radio26006 radio;
        final AudioItem item;

        Radio26006ResultListener(Radio26006 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            Radio26006.handleResult(radio, item, result);
        }

        @Override
        public final void onError(String uri, int code) {
            switch (code) {
                // Only BAD_PAGE and NO_PAGE keep the stream's URI on the activity; other failures
                // are ignored.
                case MetadataFetchTask.BAD_PAGE:
                case MetadataFetchTask.NO_PAGE:
                    // Recorded on the activity, so the next lookup for the same URI skips the
                    // request.
                    radio.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
        }
    }

    static final class Radio26006TrackInfoCallback implements TrackInfoCallback {
        final Radio26006 radio;
        final AudioItem item;

        Radio26006TrackInfoCallback(Radio26006 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes the wait dialog and clears the pending lookup before dialog 2 is filled.
            radio.removeDialog(3);
            Radio26006.clearLookupState(radio);
            radio.trackInfoTitle = item.title;
            // Null tag info blanks artist, album and year, so those sections are hidden.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            Radio26006.resetTrackInfoScroll(radio);

            radio.showingTrackInfo = true;

            // Removing dialog 2 first makes it rebuild, so it shows the new fields from a fresh
            // view.
            Radio26006.prepareInfoDialog(radio);
            radio.showDialog(2);
        }
    }

    static final class Radio26006ShowInfoRunnable implements Runnable {
        final Radio26006 radio;
        final AudioItem item;

        Radio26006ShowInfoRunnable(Radio26006 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used when an asset cannot be opened: the entry is shown with its own title and
            // description only.
            radio.removeDialog(3);
            Radio26006.clearLookupState(radio);
            Radio26006.prepareInfoDialog(radio);

            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            Radio26006.resetTrackInfoScroll(radio);

            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    static final class Radio26006ErrorRunnable implements Runnable {
        final Radio26006 radio;

        Radio26006ErrorRunnable(Radio26006 radio) {
            super();
            this.radio = radio;
        }

        @Override
        public final void run() {
            // Only closes the wait dialog and shows a toast; showingTrackInfo and the fields stay
            // as they were.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
