/*
 * A station-list screen that plays its entries through a bound AudioService and shows per-entry
 * track info in managed dialogs. The playlist is built directly from resource arrays, or, when
 * expandable, is loaded or expanded by Radio26002_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver and then takeManagersPlaylist, which lines it up with the service's
 * list. Controls send intents to the service, and AudioServiceReceiver updates them from its
 * broadcasts, but only while the service plays this playlist. Choosing track info sets
 * gettingTrackInfoItem and shows dialog 3, whose onPrepareDialog starts a lookup; showTrackInfo
 * fills the trackInfo fields and opens dialog 2. That dialog and lookup state lives in fields
 * written to the saved bundle, so a recreated activity restores it.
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
import android.content.SharedPreferences;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station list of Radio26002: plays its entries through AudioService and shows their track
 * info. The lookups go through TrackInfoResultListener, TrackInfoDialogCallback,
 * TrackInfoFallbackRunnable and TrackInfoErrorRunnable.
 */
public class Radio26002
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of the saved playlist file, passed to the manager for loading, saving and saving after
     * expansion.
     */
    private static final String PLAYLIST_FILE = "Radio26002_playlist.json";
    /**
     * Prefix of every extra key read by the playlist manager, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mivorio.dev137436.app217442.PlaylistManager.extra.";
    /**
     * Prefix of the service broadcasts AudioServiceReceiver listens for; onStart appends the four
     * action suffixes.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app217442.broadcast.";
    /**
     * One helper shared by all instances; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set in onServiceConnected and nulled in onDestroy; the uses below check it for null or go
     * through isPlayingThisPlaylist, which does, since binding completes asynchronously.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both receivers are registered in onStart and set back to null in onStop, so each start
     * registers one of each.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until built from resources or delivered by the manager; onServiceConnected may replace
     * it with the service's own copy.
     */
    private Playlist playlist;

    /**
     * These fields hold the content of dialog 2 and are written to the bundle, so the dialog can
     * be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when dialog 2 is filled and cleared by its OK or cancel; onPrepareDialog fills the view
     * only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Restored from and saved to the bundle; isNewHtml skips a live lookup for a URI equal to it.
     */
    volatile String lastBadHtml;
    /**
     * Item the pending dialog-3 lookup is for; saved as a Parcelable so a recreated activity can
     * prepare dialog 3 for it again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, cancelled with interruption by dialog 3's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog, showSection and onSaveInstanceState reach
     * the dialog's views through it.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, saved and restored so the title survives recreation.
     */
    String statusText;
    /**
     * Whether the options menu keeps the refresh item; set for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records that progress was requested before the menu existed; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes through the manager's file and expansion rather than straight
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Created on the thread that constructs the activity, so posted work runs on that thread;
     * showTrackInfo relies on this when called from a background task.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase of the time view, flipped on each tick.
     */
    private boolean titleBlinkVisible;
    /**
     * serviceBound is set once connected; bindRequested is set from the bindService call until
     * onStop, so a bind that has not connected yet is still unbound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /** While paused the elapsed time blinks; every path that stops it makes the view VISIBLE again. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // Shows the view on one tick and hides it on the next.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows dialog 2 with the stream's status, or the plain title when info is null or
     * ShoutcastInfo.empty(). May be called from a background task, so the work is posted.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once rather than in the posted work, so a state save in between no longer
        // stores the item for another lookup.
        clearLookupState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The wait dialog closes before the result dialog opens.
                removeDialog(3);
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    // The song follows the title after a blank line.
                    final String eol = System.getProperty("line.separator");
                    // Example: title "Jazz" with song "Tune" gives "Jazz", two line separators,
                    // then "Tune"; an empty song title leaves just "Jazz".
                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                        item.title + eol + eol + shoutcastInfo.getSongTitle() : item.title;
                    // Online when streamStatus is non-zero, offline otherwise, followed by lines
                    // for current and unique listeners, peak, maximum and bitrate, joined by the
                    // line separator.
                    trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners) + eol +
                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                // Artist, album and year are emptied so showSection hides their sections in dialog
                // 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                // Set before showDialog so onPrepareDialog(2) fills the view.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    // The finished lookup is dropped, so a rotation does not start it again.
    void clearLookupState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    // Dialog 2 opens scrolled to the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Dialog 2 is made afresh for the new entry.
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    // A live URI whose 7.html was bad is not asked again.
    private boolean isNewHtml(final String uri) {
        // Example: a null URI gives false, so onPrepareDialog shows the plain title without
        // fetching; any other URI differing from lastBadHtml, including while lastBadHtml is null,
        // gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and the local playlist when they exist and stores its name
     * under REPEAT_MODE; a toast appears only for non-empty text, so the menu path passes null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastOnActualChange) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // commit writes synchronously, so the stored mode is in place when this returns.
        getAudioPreferences().edit().putString("REPEAT_MODE", newMode.name()).commit();
        showToast(toastOnActualChange);
    }

    /**
     * Unlike setRepeatMode, the service itself is not called; only the order field of its playlist
     * changes.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder newMode, String toastOnActualChange) {
        if (playlist != null) {
            playlist.playbackOrder = newMode;
        }
        // The service's playlist may be another copy of this one.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.playbackOrder = newMode;
        }
        // getPlaylistMode reads this stored name first, so the choice outlives the playlist
        // object.
        getAudioPreferences().edit().putString("PLAYLIST_MODE", newMode.name()).commit();
        showToast(toastOnActualChange);
    }

    /**
     * The saved preference wins over the playlist's field; with neither, SEQUENTIAL. The shuffle
     * toggle and newExpander both read this value.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            return Playlist.PlaybackOrder.valueOf(saved);
        }
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, so both modes are written and read back through this same
        // file.
        return getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows, so one of the two is visible when both exist.
        boolean isCurrent = playing && isPlayingThisPlaylist();
        if (playButton != null) {
            playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily; onStop resets only trackTitleView, not this one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view check, so the text reaches the bundle even when the view is not
        // found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking() {
        // Starts only when the service is paused on this playlist; otherwise nothing happens.
        if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when unbound or without a playlist; isSamePlaylist decides whether the service's
        // list is this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Sends one of the service's actions; PLAY takes the track index.
    private void sendToService(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // A negative index, the -1 used for pause, stop, previous and next, sends the action
        // without extras.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
        }
        // startService delivers the intent whether or not the binding has completed.
        startService(intent);
    }

    /**
     * Plays the given track of this playlist through the audio service.
     * @param position the 0-based playlist index.
     */
    private void playTrack(int position) {
        // A position getItem does not resolve, or no service, does nothing.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null && audioService != null) {
            // The index is set before the playlist is handed over, so the service starts from this
            // row.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeOnLoad(false);
            sendToService(audioService.getPlayAction(), position);
            // The title view is looked up again, so refreshPlaybackUi writes the new title.
            trackTitleView = null;
            refreshPlaybackUi();
        }
    }

    // Only while the service plays this playlist.
    private void refreshPlaybackUi() {
        // Broadcasts for other playlists are ignored the same way, so the controls reflect only
        // this playlist's playback.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when the view is unknown, after a
                // start or playTrack; later titles come through NOW_PLAYING_TEXT_CHANGED.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00; otherwise TimeFormatter formats it.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Loads the saved playlist; a file older than anyOldMillis (0: any age) is expanded again. */
    private void loadPlaylistFromFile(long anyOldMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
        // PlaylistManagerReceiver; the latter starts an expansion.
        Intent intent = Radio26002_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", anyOldMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(Radio26002_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Radio26002_PlaylistManager.class);
        // The playlist settings travel through the manager's static current playlist, while the
        // resource array ids and file name travel as extras.
        Radio26002_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio26002_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio26002_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio26002_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio26002_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded list is written to PLAYLIST_FILE, which loadPlaylistFromFile reads later.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays shown until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Radio26002_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                this, Radio26002_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The playlist itself goes through the manager's static field; only the file name is an
        // extra.
        Radio26002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio26002/radio_playlist_217442_137436_26002";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Order comes from the saved mode, while repeat always starts OFF.
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    // Takes the manager's playlist; the service's selection and state carry over to it.
    private void takeManagersPlaylist() {
        // Nothing changes when the manager holds no playlist.
        Playlist newPlaylist = Radio26002_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist == null) {
            return;
        }
        // Repeat is reset and the order taken from preferences, matching newExpander.
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        newPlaylist.playbackOrder = getPlaylistMode();
        // The service adopts the new list only when it has none or already plays the same one; a
        // service on another playlist keeps it.
        if (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(newPlaylist))) {
            // Example: the service's current item sitting at row 4 of the new list gives 4; no
            // current item gives -1, and any index isValidIndex rejects leaves the new list's
            // index unchanged.
            int trackIndex = audioService.getCurrentItem() != null ?
                newPlaylist.indexOf(audioService.getCurrentItem()) : -1;
            if (newPlaylist.isValidIndex(trackIndex)) {
                newPlaylist.setCurrentIndex(trackIndex);
            }
            // The service's playback state is copied onto the new list before the service takes
            // it.
            newPlaylist.playerState = audioService.getPlaybackState();
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
        // Taken by the activity even when the service keeps another playlist.
        playlist = newPlaylist;
        refreshPlaylistView();
        refreshPlaybackUi();
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls swap the playlist in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio26002));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // The first fully visible row saved in savePlaybackState.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void savePlaybackState() {
        // -1 (no row fully visible) is stored as 0, the top.
        int index = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index).commit();
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the item's action view starts the progress; collapsing it in
            // hideRefreshAction ends it.
            refreshMenuItem.expandActionView();
        }
        // Without the menu yet, onCreateOptionsMenu starts the progress once the item is there.
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // Cleared so a later onCreateOptionsMenu does not restart the progress.
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu listContextMenu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            listContextMenu.setHeaderTitle(item.title);
            // Group 6 is track info; the item id carries the playlist position.
            listContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // An unknown position gives only the generic header and no entries.
            listContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) { // track info
            // The item id set in onCreateItemContextMenu is the playlist position.
            AudioItem playableItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            if (playableItem != null) {
                // onPrepareDialog(3) starts the lookup.
                gettingTrackInfoItem = playableItem;
                showDialog(3);
            }
            // Consumed even when the row no longer resolves, so group 6 never reaches the
            // superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                // The service gets this playlist before PLAY, so it plays this list even if it
                // held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Example: a current index of -1 is raised to 0, the first row; without a playlist
                // 0 is sent.
                sendToService(audioService.getPlayAction(),
                        playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            }
            return;
        case R.id.pause:
            if (audioService != null) {
                sendToService(audioService.getPauseAction(), -1);
            }
            return;
        case R.id.stop:
            if (audioService != null) {
                sendToService(audioService.getStopAction(), -1);
            }
            return;
        case R.id.prev:
        case R.id.next:
            // While this playlist plays, the service moves to the neighbouring track itself.
            if (isPlayingThisPlaylist()) {
                sendToService(v.getId() == R.id.prev ? audioService.getPreviousAction() :
                        audioService.getNextAction(), -1);
            }
            else if (playlist != null) {
                // Not playing: only the selection moves.
                if (v.getId() == R.id.prev) {
                    playlist.previous();
                }
                else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // All rows are rebound after the selection moved.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        case R.id.indicator_shuffle:
            // Toggles against the saved mode, not the playlist field: SEQUENTIAL becomes SHUFFLE,
            // anything else SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        case R.id.indicator_repeat:
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it counts
            // as OFF, so the next mode is ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            return;
        default:
            break;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26002_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up by id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info is shown or being fetched.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            // Restored values come first, so the loading decisions below can see track info that
            // is shown or pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored title at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager loads or expands, its broadcast brings the playlist.
        if (!Radio26002_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio26002_track_types, R.array.Radio26002_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used, any age while track info is pending.
                loadPlaylistFromFile(!haveTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown without the manager.
                playlist = newExpander().loadResources(this, R.array.Radio26002_track_files,
                        R.array.Radio26002_track_titles,
                        R.array.Radio26002_track_descriptions,
                        R.array.Radio26002_track_types).build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio26002_track_types, R.array.Radio26002_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress; a running load does not.
            if (Radio26002_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: // track info
            // Kept in a field, since onPrepareDialog and onSaveInstanceState read the dialog's
            // views through it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onPrepareDialog and
                        // onSaveInstanceState treat the dialog as closed.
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
        case 3: // getting track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stops the lookup; the next request builds a new dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearLookupState();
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: // track info
            // Filled only while showingTrackInfo is set; an empty or null title falls back to the
            // no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted: the saved offset applies only after layout.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            break;
        case 3: // getting track info: each showing starts a lookup for gettingTrackInfoItem
            // With no item the error runnable is posted rather than run, so it executes after this
            // preparation returns.
            AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
            else if (item.type.isLiveStream()) {
                // A live stream asks for the stream's status through MetadataFetchTask; a URI that
                // is null or equal to lastBadHtml goes straight to the plain title.
                if (isNewHtml(item.uri)) {
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                    // Stored so the cancel listener and onDestroy can stop it.
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.uri);
                }
                else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            }
            else {
                // Non-stream entries share one callback: assets are read from a file descriptor,
                // other URIs through MetadataTask.
                TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // An asset path is relative to the playlist's folder.
                        // A restored wait dialog can get here before the playlist has loaded;
                        // its folder is the page's own, the first part of its storage key.
                        String folder = playlist != null ? playlist.folder : "Radio26002";
                        // Example: folder Radio26002 and uri a.mp3 open Radio26002/a.mp3; a null
                        // or empty folder opens a.mp3 itself.
                        assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ?
                                folder + "/" + item.uri : item.uri));
                    }
                    catch (IOException e) {
                        // When openFd throws, for example for an asset that cannot be opened, the
                        // lookup is cleared and the fallback is posted instead of running a task.
                        clearLookupState();
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                }
                else {
                    MetadataTask metadataTask = new MetadataTask(callback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.uri);
                }
            }
            break;
        }
    }

    // Shows a heading, line and text of dialog 2 when the text is not empty; hides them otherwise.
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        // Null counts as empty.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView txt = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so a section shown later never keeps an earlier
        // entry's value.
        txt.setText(text);
        txt.setVisibility(visibility);
        return shown;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is always removed from this menu.
        menu.removeItem(R.id.share);
        // The refresh item stays only for a playlist that can be expanded.
        if (needRefreshAction) {
            // Kept so showRefreshAction and hideRefreshAction can reach it once the menu exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Progress requested before the menu existed starts now.
                showRefreshAction();
            }
        }
        else {
            // Nulled so the progress calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            // Without a playlist these items fall through to the superclass.
            if (playlist == null) {
                break;
            }
            // Null text: no toast for menu changes, unlike the repeat indicator.
            setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF :
                    item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK :
                    Playlist.RepeatMode.ALL_TRACKS, null);
            return true;
        case R.id.goto_current_track:
            // Always shows the no-current-track message; the list does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.refresh:
            // The visible row is saved first, so refreshPlaylistView returns to it once the
            // expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bindRequested is set before bindService, so another onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
            // asynchronously.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Local broadcasts only, registered once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            String prefix = Radio26002_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Uses whatever service reference is held now; onServiceConnected refreshes again once
        // connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist goes back to the manager on restart.
        if (playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            // The manager's stored status decides: EXPANDED expands again, SAVED reloads a file up
            // to a day old, any other status does nothing.
            PlaylistStatus status = Radio26002_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row is stored on every pause and read back by refreshPlaylistView.
        savePlaybackState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending; onCreate reads an absent key as null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Reads the live scroll offset so a recreated dialog reopens at the same place.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Not while the manager saves or expands: one writer to the file at a time.
        if (playlistExpandable && !Radio26002_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unbinds even when the connection never completed, since bindRequested alone is enough.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Leaves the time view visible while stopped.
        stopBlinking();
        // Looked up again after the next start.
        trackTitleView = null;
        // Also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption before the references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearLookupState();
        audioService = null;
        super.onDestroy();
    }

    // Updates the player controls from the audio service's broadcasts about this playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about other playlists are ignored, so this list's controls stay as they
            // were.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The state arrives as the enum constant's name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE"));
                // Blinking stops first; only Paused starts it again.
                stopBlinking();
                switch (playerState) {
                case Stopped:
                case Preparing:
                    seekBar.setProgress(0);
                    setTimeText("0:00");
                    // Both reset the bar and time; Preparing shows the pause button, Stopped the
                    // play button.
                    updatePlayPauseButtons(playerState == AudioService.PlaybackState.Preparing);
                    break;
                case Playing:
                    // Playing re-reads position, title and buttons from the service.
                    refreshPlaybackUi();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // Each row follows the new state.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // An absent extra gives 0; the same value drives both the bar and the time text.
                int position = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            }
            else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // Nothing playing shows the no-track string.
                setTrackTitle(nowPlayingText == null || nowPlayingText.length() == 0 ?
                        getString(R.string.no_track) : nowPlayingText);
            }
            else if ((BROADCAST + "ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Takes the playlists the manager loads or expands; a missing or stale file is expanded again.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: the action prefix + "broadcast.PLAYLIST_LOADED" becomes PLAYLIST_LOADED.
            String action = intent.getAction().substring(
                    (Radio26002_PlaylistManager.getActionPrefix() + "broadcast.").length());
            if ("PLAYLIST_LOADED".equals(action)) {
                takeManagersPlaylist();
                // Written back with the modes set on it.
                savePlaylist();
                // Blinks if the service is paused on the loaded list.
                startBlinking();
            }
            else if ("PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("PLAYLIST_EXPANDED".equals(action)) {
                takeManagersPlaylist();
                // Expansion is done, so the progress ends.
                hideRefreshAction();
            }
            else if ("ERROR".equals(action) && PlaylistStatus.ERROR_EXPANDING.name().equals(
                    intent.getStringExtra(EXTRA + "STATUS"))) {
                // Only ERROR_EXPANDING ends the progress here.
                hideRefreshAction();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef; a null result leaves
            // audioService null and skips the playlist handoff.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Nothing is exchanged while this activity has no playlist yet, and a service holding
            // a different non-empty playlist keeps it while this activity keeps its own.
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
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                }
            }
            // Refresh and blink now, since earlier calls ran without a service.
            refreshPlaybackUi();
            startBlinking();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag clears; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
}
