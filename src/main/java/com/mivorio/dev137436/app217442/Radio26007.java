/*
 * Runs a station playlist screen. On creation it either builds the list directly from resource
 * arrays or asks the playlist manager service to load a saved copy, and asks it to expand the list
 * when loading fails; every finished list arrives through PlaylistManagerReceiver and is installed
 * by takeSharedPlaylist. Playback goes through a bound AudioService: onStart binds it and
 * registers both receivers, onStop undoes this, and the connection callback matches the service's
 * playlist with this one. A track info request stores pendingItem, shows the wait dialog whose
 * onPrepareDialog starts the lookup, and ends in showTrackInfo opening dialog 2. The dialog
 * fields, flags and pending item are saved in the instance state so that a rotation restores them.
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
 * Playlist screen for the Radio26007 station list. Plays its entries through AudioService and
 * listens for the local broadcasts of the service and of Radio26007_PlaylistManager, which loads,
 * expands and saves a list that holds playlist links. Track info lookups go through the helper
 * files Radio26007ResultListener (stream), Radio26007TrackInfoCallback (tags),
 * Radio26007ShowInfoRunnable (asset that cannot be opened) and Radio26007ErrorRunnable (nothing to
 * look up).
 */
public class Radio26007 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so one helper serves every instance of this screen; here only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them. DIALOG_TRACK_INFO is the one the other comments call dialog 2.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Wait dialog shown during a lookup; it is removed rather than dismissed so the next request
     * builds a fresh one.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // context menu group
    private static final int AUDIO_CONTEXT_TRACK_INFO = 6;

    /**
     * The same file name goes into the load, expand and save intents, so all three act on one
     * saved list.
     */
    private static final String PLAYLIST_FILE = "Radio26007_playlist.json";

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected changes only
     * serviceBound.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until dialog 2 is first created; refreshTrackInfoViews and onSaveInstanceState check it
     * before use.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's scroll view, taken in onSaveInstanceState and reapplied once the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings live outside the dialog so they can go into the saved state and be
     * written again on each onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until OK or cancel; refreshTrackInfoViews writes nothing while it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose lookup the wait dialog stands for; saved as a parcelable so a recreated wait
     * dialog starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that isNewHtml refuses to query again; carried through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setStatusText, kept even when the view is missing so a rotation can
     * restore the label.
     */
    private String statusText;
    /**
     * Whether the resource arrays hold playlist links; decides load versus build in onCreate, the
     * refresh path in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Records a spin asked for before the menu existed; onCreateOptionsMenu starts it once the
     * item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: each tick applies it and then flips it, so the label alternates between visible
     * and invisible.
     */
    private boolean textVisible = false;
    /**
     * The two flags cover the gap between bindService and the callback: onStart binds only when
     * both are false, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created on first use and then only given new text.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed on the main thread, so every posted runnable runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The service's playlist is adopted when it is this one, so both sides share the index and
     * state the service has advanced; a service without a playlist gets this one.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService can still come out null
            // here, which the next check allows for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            serviceBinding = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value put into every play intent on this screen.
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // A non-null playlist means setupAdapter has already run, so the adapter cast
                    // below has an adapter to work on.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                }
            }
            // Runs after each connect; it does nothing unless the service plays this list.
            refreshPlaybackUi();
            startBlinking();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so a later onStart binds again.
            serviceBound = false;
        }
    };

    /** Blinks the time label while paused; stopBlinking leaves it visible. */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setTimeText and can still be null when the blinker
            // first fires.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /** Polls the service position once a second while it plays; -1 (no track) shows as "0:00". */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // -1 means the service has no position; both the bar and the label fall back to
                // zero.
                final int position = audioService.getCurrentPosition();
                if (seekBar != null) {
                    seekBar.setProgress(position != -1 ? position : 0);
                }
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Reposted only while playing, so the chain stops by itself on pause or stop;
                // refreshPlaybackUi starts it again.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shows dialog 2 with the stream's status, or the plain title when shoutcastInfo is null or
     * the ShoutcastInfo.empty() sentinel. Called from Radio26007ResultListener as a lookup ends,
     * so the work is posted to the main handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Runs on the calling thread before the post, so a cancel arriving in between finds no
        // task to cancel.
        clearLookupState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The wait dialog is removed rather than dismissed, so the next request creates a
                // new one with a fresh cancel listener.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Compared by reference: the skip path in onPrepareDialog passes
                // ShoutcastInfo.empty() itself, and then only the station title is shown.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // Two separators leave a blank line between station and song; for a title
                    // "Jazz" and song "Blue" the text is "Jazz", a blank line, then "Blue".
                    final String newline = System.getProperty("line.separator");
                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                            ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
                    // Five lines: online when streamStatus is non-zero and offline when it is
                    // zero, then current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                // Empty strings make showSection hide these sections, since stream lookups produce
                // no artist, album or year.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New content starts at the top rather than at a scroll offset left by an earlier
                // dialog.
                resetTrackInfoScroll();
                showingTrackInfo = true;
                // The DIALOG_TRACK_INFO branch of onPrepareDialog then writes these fields into
                // the views.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** The lookup is over: a cancel or a rotation no longer touches it. */
    void clearLookupState() {
        infoTask = null;
        pendingItem = null;
    }

    /** The new fields are shown from the top of dialog 2. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Writes the fields into dialog 2's views, hiding each empty section. */
    void refreshTrackInfoViews() {
        // Does nothing before dialog 2 is inflated or after it was closed.
        if (showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            // The scroll is restored only when the description shows, since that section is the
            // one that makes the content scroll.
            if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription)) {
                // restore the scroll position once laid out
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so scrollTo runs after layout; called earlier, it would be clamped to the
                // old content height.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Heading, divider line and text share one visibility, so a section is either fully shown or
     * fully gone; an empty or null text hides it.
     */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        final boolean shown = text != null && text.length() > 0;
        final int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        return shown;
    }

    /** True unless the URI is the stream whose 7.html was bad last time: it is not asked again. */
    private boolean isNewHtml(String uri) {
        // A null URI also gives false, so such a stream goes to the plain title path without a
        // lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Applied to this playlist and the service's, and kept as "PLAYLIST_MODE". */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String msg) {
        // Both lists are updated because the service may hold its own instance after
        // onServiceConnected or takeSharedPlaylist.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        // commit writes synchronously, so getPlaylistMode sees the new order at once.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(msg);
    }

    /** Same pattern, kept as "REPEAT_MODE". */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike the shuffle setter, the service gets the mode through its own setter rather than
        // through its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Only stored here; takeSharedPlaylist and newExpander reset repeat to OFF on each new
        // list.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(msg);
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // The saved name must match a PlaybackOrder constant, because valueOf throws otherwise.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            return Playlist.PlaybackOrder.valueOf(saved);
        }
        // Without a saved choice the current list's order is kept, and SEQUENTIAL is used when
        // there is no list yet.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which holds the list position
        // and player state.
        return getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", MODE_PRIVATE);
    }

    /** One Toast is reused; a null or empty msg shows nothing. */
    private void showToast(String msg) {
        // Null messages let setRepeatMode run from the options menu without a toast.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    /** Pause shows only while the service plays this screen's playlist. */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible; a paused or foreign playlist shows Play.
        final boolean showPause = playing && isCurrentPlaylist();
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(String text) {
        // Found lazily because onCreate never looks it up; it stays null when the layout lacks the
        // view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setStatusText(String text) {
        // Stored before the view lookup, so the text survives in the saved state even without a
        // view.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private boolean isCurrentPlaylist() {
        // Also guarantees audioService is non-null for the callers that use it right after.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        // The isCurrentPlaylist check comes first, so getPlaybackState is never called on a null
        // service.
        if (isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Leaves the label visible whatever phase the blinker stopped in.
        progressBlinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Hands this playlist to the service and has it play the track. */
    private void playTrack(int trackIndex) {
        // An index without an item, or no bound service, is ignored.
        if (playlist != null && playlist.getItem(trackIndex) != null && audioService != null) {
            // The index is set before the hand-over so the service starts from the tapped row.
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeOnLoad(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            // The service does the playing; this screen learns of the change from the
            // STATE_CHANGED broadcast.
            startService(intent);
            // Looked up again, so refreshPlaybackUi writes the new now-playing text.
            trackTitleView = null;
            refreshPlaybackUi();
        }
    }

    /** Sends a pause, stop, previous or next action to the service. */
    private void sendAction(String action) {
        // Actions go to the service as start intents, not as calls through the binder.
        startService(new Intent(action, null, this, AudioService.class));
    }

    /** Does nothing unless the service plays this screen's playlist. */
    private void refreshPlaybackUi() {
        if (isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The now-playing text is written only when the view is not yet looked up;
                // playTrack and onStop null it to force a rewrite.
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removed first so that repeated refreshes keep a single polling chain.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // A service without a track shows zero time.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Asks the manager for the saved playlist; a maxAge of 0 takes it at any age. */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = Radio26007_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // onCreate passes a day in milliseconds and zero when a track info dialog must come back.
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, maxAge);
        startService(intent);
    }

    /**
     * Has the manager rebuild the list from the arrays, fetching its playlist links, and save it.
     * The refresh item spins until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(Radio26007_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Radio26007_PlaylistManager.class);
        // The manager receives a fresh, empty list built with this screen's settings through the
        // shared slot, and fills it from the arrays below.
        Radio26007_PlaylistManager.setSharedPlaylist(newExpander().build());
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio26007_track_files);
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio26007_track_titles);
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio26007_track_descriptions);
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio26007_track_types);
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expanded list is written to PLAYLIST_FILE, so a later load finds it.
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // Stopped again by the PLAYLIST_EXPANDED and ERROR_EXPANDING branches of
        // PlaylistManagerReceiver.
        startRefreshSpin();
    }

    void savePlaylist() {
        final Intent intent = new Intent(Radio26007_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                this, Radio26007_PlaylistManager.class);
        intent.putExtra(Radio26007_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager reads the list from the shared slot, not from the intent.
        Radio26007_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Key under which the list is stored; its first part is the folder onPrepareDialog falls
        // back to.
        expander.storageKey = "Radio26007/radio_playlist_217442_137436_26007";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        // Repeat always starts OFF; only the playback order comes from the preferences.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /**
     * Takes the manager's playlist. When the service plays this list or none, it is pointed at the
     * new instance, keeping its current track and state.
     */
    private void takeSharedPlaylist() {
        // Nothing happens when the manager left no list in the slot.
        final Playlist loaded = Radio26007_PlaylistManager.getSharedPlaylist();
        if (loaded == null) {
            return;
        }
        // Modes are set on the incoming list, which the next save then writes with them.
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.playbackOrder = getPlaylistMode();
        // A service playing a different list is left alone, and only this screen switches.
        if (audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSamePlaylist(loaded))) {
            final AudioItem current = audioService.getCurrentItem();
            // -1 when the service has no current item or the item is not in the new list;
            // isValidIndex then rejects it and the index stays as loaded.
            final int currentIndex = current != null ? loaded.indexOf(current) : -1;
            if (loaded.isValidIndex(currentIndex)) {
                loaded.setCurrentIndex(currentIndex);
            }
            // Carries over Playing or Paused so the blinker and buttons match the service.
            loaded.playerState = audioService.getPlaybackState();
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
        playlist = loaded;
        setupAdapter();
        refreshPlaybackUi();
    }

    /** Creates the adapter once, then only swaps its playlist; scrolls to the saved "listIndex". */
    private void setupAdapter() {
        // The adapter is created once; later lists only replace its data, so the listeners stay
        // attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio26007));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Scrolls to the row savePlaylistPosition stored, or to row 0 on first use.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** Saves the first fully visible row (0 when none is), the player state and current track. */
    private void savePlaylistPosition() {
        // With no fully visible row the layout manager gives -1, and max turns that into 0.
        final int position = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", position);
        if (playlist != null) {
            // Needs playlist non-null, since both values come from it.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit is synchronous, so setupAdapter right after a refresh reads the new position.
        editor.commit();
    }

    /** Before the menu exists, onCreateOptionsMenu starts the spin once the item is there. */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
        // Example: a call from onCreate finds no item yet and sets the flag to true; a call after
        // the menu exists spins at once and clears it.
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // Clears the flag too, so a menu rebuilt later does not start an old spin.
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group marks the entry as track info, and the item id carries the track index for
            // onContextItemSelected.
            menu.add(AUDIO_CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            // Rows without an item get only a header and no entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    /** Only stores the item: onPrepareDialog of the wait dialog starts the lookup. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == AUDIO_CONTEXT_TRACK_INFO) {
            // The item id set in onCreateItemContextMenu is used back as the playlist index.
            final AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            if (audioItem != null) {
                pendingItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            // Consumed even when the index has no item, so super never sees this group.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands over this screen's list, even while the service plays another
                // one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX",
                        playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) sendAction(audioService.getPauseAction());
        } else if (id == R.id.stop) {
            if (audioService != null) sendAction(audioService.getStopAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // With this list playing, the service moves; otherwise only the local selection
            // changes and no sound starts.
            if (isCurrentPlaylist()) {
                sendAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                // not playing this list: only the selection moves
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // Redrawn so the moved selection shows in the list.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders using the saved preference, not only the list's
            // field.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list it starts from
            // OFF.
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
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A list that holds playlist links is loaded from the saved file (up to a day old; any age
     * when track info was open), a plain list is built from the arrays. While the manager is
     * already loading, its broadcast brings the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26007_activity_title);
        // The controls row is inflated into the stub before the buttons are looked up; without it
        // findViewById returns null for them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field for setupAdapter and savePlaylistPosition.
        recyclerView.setLayoutManager(layoutManager);

        // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age of a saved list at a
        // normal start.
        long loadMaxAgeMs = 24 * 60 * 60 * 1000;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Zero removes the age limit so a restored lookup or dialog gets its list back even if
            // the file is old.
            if (pendingItem != null || showingTrackInfo) loadMaxAgeMs = 0;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored through setStatusText so the label shows the text before the service
            // reconnects.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A manager not already loading means this screen must decide: load the saved file for an
        // expandable list, or build a plain one directly.
        if (!Radio26007_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio26007_track_types, R.array.Radio26007_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(loadMaxAgeMs);
            } else {
                // A plain list needs no service round trip and is shown at once.
                playlist = newExpander().loadResources(this, R.array.Radio26007_track_files,
                        R.array.Radio26007_track_titles, R.array.Radio26007_track_descriptions,
                        R.array.Radio26007_track_types).build();
                setupAdapter();
            }
        } else {
            // The manager is already working, for instance after a rotation; its broadcast brings
            // the list, and a fresh start only computes the flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio26007_track_types, R.array.Radio26007_track_files);
            }
            // A running expansion keeps the refresh item spinning on the new screen.
            if (Radio26007_PlaylistManager.isExpanding(this)) startRefreshSpin();
        }
        // Volume keys on this screen adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /** Managed dialogs, filled in onPrepareDialog, so a rotation shows them again. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both end the showing, so a later rotation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the wait stops a running lookup; the next request makes a new dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    // Without a running task the cancel leaves state alone; the wait dialog is
                    // removed only together with a task it stood for.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        clearLookupState();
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
     * Each showing of the wait dialog (a rotation too) starts the lookup for pendingItem: a live
     * stream's 7.html unless it was bad before, an asset's tags (its path under the playlist's
     * folder), or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each showing is prepared again here, which is how a restored dialog gets its content
        // back.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            refreshTrackInfoViews();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item == null) {
                // No pending item, as after a lookup that had already finished, is handed to the
                // error runnable instead of a lookup.
                handler.post(new Radio26007ErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream that gave a bad page before skips the network and goes straight to the
                // plain title.
                if (isNewHtml(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(new Radio26007ResultListener(this, item));
                    // Stored before execute so a cancel from the wait dialog can reach it.
                    infoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Radio26007TrackInfoCallback(this, item));
                infoTask = task;
                try {
                    // A restored wait dialog can get here before the playlist has loaded;
                    // its folder is the page's own, the first part of its storage key.
                    final String folder = playlist != null ? playlist.folder : "Radio26007";
                    task.execute(getAssets().openFd(folder != null && !"".equals(folder)
                            ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // A file that cannot be opened ends the lookup and shows the item through the
                    // runnable instead.
                    clearLookupState();
                    handler.post(new Radio26007ShowInfoRunnable(this, item));
                }
            } else {
                // Anything that is neither stream nor asset is read from its URI.
                MetadataTask task = new MetadataTask(new Radio26007TrackInfoCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
            break;
        }
    }

    /** The share item stays off; refresh is there only for a list that can be expanded. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Removed on every creation, so the share item never shows.
        menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spin requested in onCreate before the item existed.
            if (startProgressWhenReady) startRefreshSpin();
        } else {
            refreshMenuItem = null;
            // Lists built from the arrays have nothing to refresh, so the item is dropped.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This screen answers the item with a fixed toast only.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            // With no list the item goes on to super rather than being consumed.
            if (playlist == null) break;
            setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : Playlist.RepeatMode.ALL_TRACKS, null);
            return true;
        case R.id.refresh:
            // the position is kept for setupAdapter after the expansion
            savePlaylistPosition();
            expandPlaylist();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Binds the player once and registers the receivers, removed again in onStop. */
    @Override
    protected void onStart() {
        super.onStart();
        // The binding flag keeps a second onStart from binding while the first bind is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Local broadcasts, so only senders in this process reach the receivers.
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Radio26007_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Radio26007_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Radio26007_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(Radio26007_PlaylistManager.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Brings the UI up to date at once if the service is already bound from an earlier start.
        refreshPlaybackUi();
    }

    /** Back on the screen, an expanded list is refreshed again, a saved one reloaded if fresh. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Runs only for expandable lists; plain ones are rebuilt from the arrays and have
            // nothing to refresh.
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = Radio26007_PlaylistManager.readStatus(this);
            // An expanded status expands again; a saved one reloads if under a day old; any other
            // status starts nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the list position and player state, so a rebuild or reload can scroll
        // back.
        savePlaylistPosition();
    }

    /** The scroll offset of dialog 2 is taken only while it shows. */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Only written while a lookup waits, so a null restores as no pending lookup.
        if (pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Read only while dialog 2 shows; otherwise the last stored offset is saved.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /** Saves an expandable list unless the manager is writing it; unbinds and unregisters. */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager saves or expands, so this save does not race its write.
        if (playlistExpandable && !Radio26007_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a pending bind, so no connection leaks.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker and spin stop with the screen; onStart and the receivers restart them.
        stopBlinking();
        // Forces refreshPlaybackUi to write the now-playing text on the next start.
        trackTitleView = null;
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // The running task is cancelled before state is cleared, so it cannot act on a destroyed
        // screen.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        clearLookupState();
        // Dropped so nothing here touches the service after destruction.
        audioService = null;
        super.onDestroy();
    }

    /** Takes the playlists the manager loads or expands; a missing or stale file is expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Radio26007_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // A loaded list is installed, saved again, and the blinker started if the service
                // is paused on it.
                takeSharedPlaylist();
                // saved again with the modes set on it
                savePlaylist();
                startBlinking();
            } else if (Radio26007_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too old file is rebuilt from the arrays.
                expandPlaylist();
            } else if (Radio26007_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                takeSharedPlaylist();
                // The spin started by expandPlaylist ends when its list arrives.
                stopRefreshSpin();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                    intent.getStringExtra(Radio26007_PlaylistManager.EXTRA_STATUS))) {
                stopRefreshSpin();
            }
        }
    }

    /** Follows the service while it plays this screen's playlist; other playlists are ignored. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are ignored, and this check also keeps
            // audioService non-null below.
            if (!isCurrentPlaylist()) {
                return;
            }
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE"));
                // Blinking is stopped on every state change; only the Paused branch starts it
                // again.
                stopBlinking();
                switch (state) {
                case Preparing:
                case Stopped:
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    // Preparing shows Pause, as playback is about to start; Stopped shows Play.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Preparing);
                    break;
                case Playing:
                    refreshPlaybackUi();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // Redrawn so the highlighted row follows the service's current track.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra counts as position 0.
                final int position = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                if (seekBar != null) seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String msg = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // nothing playing shows the no-track text
                setStatusText(msg != null && msg.length() > 0 ? msg : getString(R.string.no_track));
            } else if ("com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                // A null message leaves the label unchanged.
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }
}
