/*
 * Shows a station list built from resource arrays, or, when tracks hold playlist links, taken from
 * the playlist manager service, which loads a saved copy or expands the arrays and answers by
 * local broadcast. Playback goes through a bound AudioService: onServiceConnected and takePlaylist
 * trade lists with it, and its broadcasts update the title, seek bar and buttons only while it
 * plays this list. A track-info lookup runs in order: the context menu stores the item and shows
 * dialog 3, onPrepareDialog starts a task, and helpers close dialog 3 and fill dialog 2. Dialog
 * fields, the lookup item and the refresh flags survive recreation through the saved state.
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
 * The station list of Radio26004: its tracks play through AudioService, and a row's context menu
 * shows the track's info, looked up by ShowTrackInfoListener (streams), TrackInfoLoadedCallback
 * (files and assets) and ResetTrackInfoRunnable (an asset that can't be opened).
 */
public class Radio26004 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Group id of the context menu's info entry; the entry's item id carries the row position,
     * which onContextItemSelected reads back.
     */
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    /**
     * Ids for showDialog and removeDialog: 2 is the track-info dialog, 3 the wait dialog shown
     * while a lookup runs. They are package-visible.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File name the playlist manager loads the list from and saves it to.
     */
    private static final String PLAYLIST_FILE = "Radio26004_playlist.json";
    /**
     * Key set on every expander that newExpander builds.
     */
    private static final String STORAGE_KEY = "Radio26004/radio_playlist_217442_137436_26004";
    /**
     * Prefix of the playlist manager's intent extras, e.g. MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev137436.app217442.PlaylistManager.extra.";
    /**
     * Prefix of AudioService's actions, broadcasts and extras, e.g. AUDIO +
     * "broadcast.STATE_CHANGED".
     */
    private static final String AUDIO = "com.mivorio.dev137436.app217442.";
    /**
     * Sent with every start and bind intent, and stored on the service whenever it takes this
     * page's list.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Static, so every instance of the page shares it; it is asked only whether the parent page is
     * reachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set on connect, cleared on disconnect and in onStop. Every use checks it for null, directly
     * or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Pairs bindService in onStart with unbindService in onStop, so each bind is undone once.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated with dialog 2 in onCreateDialog and null before that, so callUpdateTrackInfo and
     * onSaveInstanceState skip it until then.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's text. It is saved across recreation and reset to 0 whenever new
     * info arrives.
     */
    int trackInfoScrollY;
    /**
     * Contents of dialog 2, written by showTrackInfo or the lookup helpers and kept in the saved
     * state. A null or empty part is hidden, except the title, which falls back to a no-title
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until OK or cancel. While it is set,
     * callUpdateTrackInfo fills the view.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; non-null while dialog 3 is up. onPrepareDialog reads it
     * to pick the lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled when dialog 3 is cancelled or the page is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status page gave nothing usable. It is volatile, so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * True when the track arrays hold playlist links; then the list comes from the playlist
     * manager and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh entry; it is set from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Kept in the saved state, so a recreated page's menu resumes showing the refresh in progress.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The page's list, null until it is built or delivered by the manager. After
     * onServiceConnected or takePlaylist it may be the very object the service plays.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast;
    /**
     * Whether the next blink tick shows the time label.
     */
    private boolean timeVisible;
    /**
     * Main-thread handler; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service keeps its own copy when it plays this list, so the page takes that copy
            // (its current track and state); a service with no list gets this page's.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Example: an idle service with an empty list takes this page's list and player type;
            // a service playing the same list makes the page adopt the service's object; a service
            // playing another list changes neither. A page still waiting for its list skips the
            // trade.
            if(playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if(playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                } else if(playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
            // Runs even when nothing was traded; it returns at once unless the service plays this
            // list.
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; serviceBound stays true, so onStop still unbinds.
            audioService = null;
        }
    };

    /** Flips the time label while the player is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily in setPosition; until that happens, a tick does
            // nothing.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggling after each tick makes the label alternate between shown and hidden.
                timeVisible = !timeVisible;
            }
        }
    });

    /** Called by ShowTrackInfoListener with the stream's status, null when there is none. */
    static void callShowShoutcastInfo(Radio26004 radio, AudioItem item, ShoutcastInfo info) {
        // May be called from any thread; showTrackInfo posts its UI work to the handler.
        radio.showTrackInfo(item, info);
    }

    /**
     * The lookup is over: the page forgets its task and item, so a rotation neither brings the
     * closed progress dialog back nor runs the lookup again.
     */
    void clearLookupState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** New info gets a new dialog 2, scrolled to the top. */
    void callRemoveTrackInfoDialog() {
        // removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog again
        // and inflates a fresh view.
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /** Writes the track-info fields into dialog 2 while it is meant to show; empty parts are hidden. */
    void callUpdateTrackInfo() {
        // Called from onPrepareDialog. A view not yet inflated or a closed dialog leaves the
        // screen untouched.
        if(!showingTrackInfo || trackInfoView == null)
            return;
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
        // The heading, divider line and text of each part are shown or hidden together.
        showTrackInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        // Posted, so that it scrolls after the layout knows the text's height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showTrackInfoPart(int headingId, int lineId, int textId, String text) {
        // Null or empty text gives GONE, so a missing part takes no space in the layout.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows dialog 2 with the item's title and description and the stream's status from its
     * 7.html; null or ShoutcastInfo.empty() shows no status.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared right away, not in the posted runnable, so the task and item are dropped before
        // the UI work runs.
        clearLookupState();
        // Posted to the main-thread handler, so the dialog work runs there whichever thread calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by reference with empty(), the value onPrepareDialog passes for a
                // stream already known to give no status.
                if(info != null && info != ShoutcastInfo.empty()) {
                    String eol = System.getProperty("line.separator");
                    // A song title goes below the station's title after a blank line; e.g. title A
                    // and song B show A, an empty line, then B.
                    if(info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                    // Builds five lines: online or offline, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate.
                    trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Streams have no tags, so artist, album and year are emptied rather than keeping
                // a previous lookup's values.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                callRemoveTrackInfoDialog();
                // Set before showDialog, because onPrepareDialog's callUpdateTrackInfo fills the
                // view only while this is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** A stream whose 7.html was no use (lastBadHtml) is not asked again. */
    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so such a stream gets no network lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String text) {
        // One toast is reused, so quick taps replace its text instead of queueing toasts.
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    /**
     * Both the page's list and, when the service plays it, the service's list are changed, since
     * the two may be separate objects.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String description) {
        if(playlist != null)
            playlist.playbackOrder = order;
        if(isPlayingThisPlaylist())
            audioService.getPlaylist().playbackOrder = order;
        if(description != null)
            showToast(description);
    }

    /**
     * Repeat goes to the service through setRepeatMode, while shuffle is set on the field. A null
     * description changes the mode with no toast, as the menu entries do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if(isPlayingThisPlaylist())
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        if(description != null)
            showToast(description);
    }

    /**
     * True only when bound and when isSamePlaylist matches the service's list to this page's. Many
     * methods use it to ignore playback of another page's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Sends the service an action; only PLAY reads the track (-1: the list's current one). */
    private void startPlayer(String action, int trackIndex) {
        // Sent with startService, not only through the binding, so the service runs as a started
        // service.
        startService(new Intent(action, null, this, AudioService.class)
                .putExtra(AUDIO + "extra.TRACK_INDEX", trackIndex)
                .putExtra(AUDIO + "extra.PLAYER_TYPE", PLAYER_TYPE));
    }

    private void playTrack(int trackIndex) {
        // A row with no item, a missing list or an unbound service makes the tap do nothing.
        if(playlist == null || playlist.getItem(trackIndex) == null || audioService == null)
            return;
        // The index is set on the list before the service takes it, so the service's current track
        // is the tapped one.
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        startPlayer(audioService.getPlayAction(), trackIndex);
    }

    /** The pause button shows only while this page's list plays. */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another page's list counts as not playing here, so the play button
        // shows.
        playing = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** statusText is kept so that a recreated page shows the same title. */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        trackTitleView.setText(title);
    }

    /** Moves the seek bar and the time label to a position in ms; -1 (no track) shows 0:00. */
    private void setPosition(int position) {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        // Negative positions are clamped to 0 for both the bar and the label.
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(TimeFormatter.format(Math.max(position, 0)));
    }

    private void stopBlinking() {
        // The label is forced visible, so a stop mid-blink cannot leave it hidden.
        blinkTimer.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Shows what the service plays, when it plays this page's list. */
    private void refreshPlaybackUi() {
        if(!isPlayingThisPlaylist())
            return;
        // Without a track, the title already on screen is kept.
        if(audioService.hasTrack())
            setTrackTitle(audioService.getNowPlayingText());
        setPosition(audioService.getCurrentPosition());
        updatePlayPauseButtons(audioService.hasTrack() && !audioService.isPaused());
        // A service found paused, e.g. on return to the page, restarts the time blinking.
        if(audioService.isPaused())
            blinkTimer.start();
    }

    private void startRefreshProgress() {
        if(refreshMenuItem != null)
            refreshMenuItem.expandActionView();
        // Without the menu yet, onCreateOptionsMenu starts it.
        refreshPending = refreshMenuItem == null;
    }

    private void stopRefreshProgress() {
        if(refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshPending = false;
    }

    /**
     * Each call gives a fresh expander with this page's storage key and the automatic source.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander;
    }

    /** Asks the manager for the saved list, at most maxMillis old (0: however old). */
    private void startPlaylistLoad(long maxMillis) {
        // The answer comes by broadcast: PLAYLIST_LOADED hands the list to takePlaylist, and
        // PLAYLIST_NOT_LOADED starts reloadPlaylist.
        startService(Radio26004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxMillis));
    }

    /** Has the manager expand the track arrays (their playlist links fetched) and save the list. */
    private void reloadPlaylist() {
        // A list built by a bare expander is set as the manager's current one before the expand
        // request, which names the four resource arrays below.
        Radio26004_PlaylistManager.setCurrentPlaylist(newExpander().build());
        Intent intent = new Intent(Radio26004_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Radio26004_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio26004_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio26004_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio26004_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio26004_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh entry shows progress until PLAYLIST_EXPANDED, or an expansion error, reaches
        // PlaylistManagerReceiver.
        startRefreshProgress();
    }

    private void savePlaylist() {
        // The manager saves the list it holds as current, so this page's list is set there first.
        Radio26004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Radio26004_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                Radio26004_PlaylistManager.class).putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /** Shows the list, scrolled to the row savePlayerState kept. */
    private void setupList() {
        // The adapter is created once; later lists only replace its data.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio26004));
        else
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        // With nothing stored, the default 0 scrolls to the top.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void savePlayerState() {
        // A result of -1 (no fully visible row, e.g. an empty list) is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index == -1 ? 0 : index).commit();
    }

    /** A list from the manager keeps the track the service plays, and goes to the service when it plays this list. */
    private void takePlaylist(Playlist newPlaylist) {
        // Every list from the manager starts with repeat off, whatever the previous list had.
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        if(isPlayingThisPlaylist()) {
            AudioItem current = audioService.getCurrentItem();
            // Example: the service plays an item at index 4 of its list that sits at index 5 of
            // the new list, so the new list's current index becomes 5. An index that isValidIndex
            // rejects leaves the new list's current index as it was.
            int index = current != null ? newPlaylist.indexOf(current) : -1;
            if(newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
            // The service then plays from the new object, so the page and the service share it
            // again.
            audioService.setPlaylist(newPlaylist);
        }
        playlist = newPlaylist;
        setupList();
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A row with no item still gets a header, but no info entry.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // The row position is passed as the item id; the group id marks this as the info
            // entry.
            menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row; onPrepareDialog(3) starts the lookup.
        if(item.getGroupId() == CONTEXT_MENU_GET_TRACK_INFO && playlist != null) {
            // A row that no longer has an item shows no dialog, but the selection is still
            // consumed.
            gettingTrackInfoItem = playlist.getItem(item.getItemId());
            if(gettingTrackInfoItem != null)
                showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Play hands the service this list, even if it was playing another, and starts from the
        // list's current index.
        if(id == R.id.play) {
            if(audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                startPlayer(audioService.getPlayAction(), playlist.getCurrentIndex());
            }
        } else if(id == R.id.pause) {
            if(audioService != null)
                startPlayer(audioService.getPauseAction(), -1);
        } else if(id == R.id.stop) {
            if(audioService != null)
                startPlayer(audioService.getStopAction(), -1);
        } else if(id == R.id.prev || id == R.id.next) {
            // The service moves on when it plays this list; otherwise only the list's selection moves.
            if(isPlayingThisPlaylist()) {
                startPlayer(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), -1);
            } else if(playlist != null) {
                if(id == R.id.prev)
                    playlist.previous();
                else
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                // The adapter is refreshed so the row showing the selection follows the move.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // A null list counts as shuffled, so the tap reports shuffle off.
            if(playlist != null && playlist.playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // Each tap moves on: off, the current track, all tracks, off.
            switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // With no list the mode counts as off; the tap then only shows the one-track
                // toast, since there is nothing to change.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used to register and unregister the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26004_activity_title);
        ((ViewStub)findViewById(R.id.music_controls)).inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A track-info dialog or lookup open before the recreation takes the saved list however old.
        boolean restoredTrackInfo = false;
        // Restores the dialog fields, the lookup item and the menu flags.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the state was saved.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title goes back on screen before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A list with playlist links comes from the manager (loaded, or else expanded); a plain one
        // is built here. While the manager works, its broadcast brings the list.
        if(!Radio26004_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays whenever the manager is idle.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio26004_track_types,
                    R.array.Radio26004_track_files);
            needRefreshAction = playlistExpandable;
            if(playlistExpandable) {
                // 86400000 ms: a saved list older than a day is expanded again.
                startPlaylistLoad(restoredTrackInfo ? 0L : 86400000L);
            } else {
                // A plain list is built synchronously from the four arrays, so it shows at once.
                playlist = newExpander().loadResources(this, R.array.Radio26004_track_files,
                        R.array.Radio26004_track_titles, R.array.Radio26004_track_descriptions,
                        R.array.Radio26004_track_types).build();
                setupList();
            }
        } else {
            // While the manager works, a recreated page keeps its saved flags; a fresh start
            // computes them from the arrays.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio26004_track_types, R.array.Radio26004_track_files);
            // Only an expansion, not a load, shows the refresh progress.
            if(Radio26004_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in the field for callUpdateTrackInfo and for saving the scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closed either way, it is not shown again after a recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled lookup delivers nothing.
                        if(trackInfoTask != null)
                            trackInfoTask.cancel(true);
                        clearLookupState();
                        // Removed rather than dismissed, so the next lookup builds a fresh dialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            callUpdateTrackInfo();
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Streams get their 7.html status, files and assets their tags; the helpers close
            // dialog 3 and show dialog 2.
            final AudioItem item = gettingTrackInfoItem;
            // Without an item, the error helper is posted rather than run, so it acts after
            // onPrepareDialog returns.
            if(item == null) {
                handler.post(new TrackInfoErrorRunnable(this));
            } else if(item.type.isLiveStream()) {
                // Example: a stream whose uri equals lastBadHtml skips the network and shows its
                // title and description with no status.
                if(isNewHtml(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(new ShowTrackInfoListener(this, item));
                    // Stored before execute, so cancelling dialog 3 can stop it.
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if(item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                // Assets sit in the list's folder.
                // A restored wait dialog can get here before the playlist has loaded;
                // its folder is the page's own, the first part of its storage key.
                String folder = playlist != null ? playlist.folder : "Radio26004";
                try {
                    task.execute(getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                } catch(IOException ex) {
                    trackInfoTask = null;
                    handler.post(new ResetTrackInfoRunnable(this, item));
                }
            } else {
                // Any other item is read from its uri by a metadata task.
                MetadataTask task = new MetadataTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // This list's menu has no share entry.
        menu.removeItem(R.id.share);
        // Refresh is offered for a list with playlist links only.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that the entry is there.
            if(refreshPending)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // The entry only shows a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The visible row is stored first, so setupList returns to it once the expanded
                // list arrives.
                savePlayerState();
                reloadPlaylist();
                return true;
            case R.id.repeat_mode_all:
                // The menu entries pass no description, so they change the mode without a toast.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound once per start; onStop unbinds and resets the flag.
        if(!serviceBound) {
            serviceBound = true;
            // The bind intent carries the start action and the player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(AUDIO + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(AUDIO + "extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen while the page is in view.
        IntentFilter filter = new IntentFilter();
        // Broadcasts come through LocalBroadcastManager, so only sends from within this app's
        // process reach the receivers.
        for(String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
            filter.addAction(AUDIO + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
        filter = new IntentFilter();
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED both hand over a list; PlaylistManagerReceiver
        // tells them apart only to end the refresh progress.
        for(String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(Radio26004_PlaylistManager.getActionPrefix() + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // Catches up on changes missed while the receivers were off; it does nothing until the
        // service has connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the page, an expanded list is expanded again and a saved one reloaded if under a day old.
        if(playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = Radio26004_PlaylistManager.getStatus(this);
            // Any other status starts nothing here.
            if(status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row is stored each time the page is paused.
        savePlayerState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup runs; otherwise the key is left out and the restore reads
        // null.
        if(gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live offset is read from the view, since the field only changes on recreation or new
        // info.
        if(showingTrackInfo && trackInfoView != null)
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the page leaves view, unless the manager is at it.
        if(playlistExpandable && !Radio26004_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // With audioService null, every check treats the page as not playing until it binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
        // Unregistered on each stop to match the registration on each start; the next onStart
        // creates new receivers.
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        // onStart's refreshPlaybackUi restarts the blinking if the service is still paused.
        stopBlinking();
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, with interruption, when the page is destroyed.
        if(trackInfoTask != null)
            trackInfoTask.cancel(true);
        trackInfoTask = null;
        super.onDestroy();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another page's list are not for this one.
            if(!isPlayingThisPlaylist())
                return;
            // Cuts off the prefix, leaving names such as STATE_CHANGED.
            String action = intent.getAction().substring((AUDIO + "broadcast.").length());
            if(action.equals("STATE_CHANGED")) {
                // The extra holds an enum constant's name; valueOf throws on any other string,
                // null included.
                switch(AudioService.PlaybackState.valueOf(intent.getStringExtra(AUDIO + "extra.STATE"))) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    case Stopped:
                        // Stopped sets the position back to 0 and keeps the time label shown.
                        setPosition(0);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        // Any other state ends the blinking and rereads the title, position and
                        // buttons from the service.
                        stopBlinking();
                        refreshPlaybackUi();
                        break;
                }
            } else if(action.equals("POSITION_CHANGED")) {
                setPosition(intent.getIntExtra(AUDIO + "extra.SEEK_POSITION", 0));
            } else if(action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                String text = intent.getStringExtra(AUDIO + "extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if(action.equals("ERROR")) {
                setTrackTitle(intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE"));
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(
                    (Radio26004_PlaylistManager.getActionPrefix() + "broadcast.").length());
            if(action.equals("PLAYLIST_NOT_LOADED")) {
                // No saved list (or a stale one): the arrays are expanded anew.
                reloadPlaylist();
            } else if(action.equals("ERROR")) {
                // Only an expansion error ends the refresh progress; other errors are ignored
                // here.
                if(PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS")))
                    stopRefreshProgress();
            } else {
                // Both loaded and expanded lists arrive as the manager's current list.
                Playlist loaded = Radio26004_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                    takePlaylist(loaded);
                // Only an expansion ends the refresh progress, since a load never started it.
                if(action.equals("PLAYLIST_EXPANDED"))
                    stopRefreshProgress();
            }
        }
    }
}
