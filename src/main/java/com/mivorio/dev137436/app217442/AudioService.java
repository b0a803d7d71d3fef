/*
 * Plays one playlist's tracks with one MediaPlayer at a time and keeps pages informed. Pages bind
 * to read state and send action intents to onStartCommand. play() releases the old player, builds
 * a new one and prepares it asynchronously, and onPrepared, onCompletion and onError move playback
 * on from there. Each state change goes through setState, which mirrors it into the playlist,
 * drives the one-second position ticker and the foreground notification, and broadcasts it. A PLAY
 * for a playlist the service does not hold waits in the pending fields until a playlist manager
 * loads it.
 */
package com.mivorio.dev137436.app217442;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, shared with the radio pages, with the framework's MediaPlayer.
 * Pages bind to it to read its state and start it with the play, pause, stop, previous and next
 * actions; it tells them what happens with local broadcasts and shows a notification while a
 * track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing spans prepareAsync up to onPrepared; only Playing runs the position ticker, and
     * only Stopped drops foreground status.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.mivorio.dev137436.app217442.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev137436.app217442.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app217442.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app217442.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app217442.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app217442.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app217442.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app217442.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev137436.app217442.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev137436.app217442.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app217442.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' hooks; null when there is none. */
    private static volatile AudioService instance;

    /** The kind of player the pages drive; sent back with each state change. */
    public int playerType;
    /**
     * The playlist whose tracks play, shared with the pages; the service moves its index through
     * setCurrentIndex and keeps its playerState in step.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Replaced on every play() and nulled by releasePlayer. The MediaPlayer callbacks compare
     * their argument against it so that events from an earlier player are ignored.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * The ticker and the playlist managers' hooks are posted to the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** While on, a playlist that its manager loads for a PLAY request is played once it comes. */
    private boolean resumeOnLoad;
    /**
     * Id of the playlist a PLAY request is waiting for, and the track index to start in it;
     * clearPendingPlaylist resets them to null and -1.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Hears the waiting manager's not-loaded and error broadcasts; it is registered only while a
     * load is pending and unregistered in clearPendingPlaylist.
     */
    private BroadcastReceiver managerReceiver;
    /** A PAUSE came while the track was preparing: once prepared, it stays paused. */
    private boolean pauseWhenPrepared;

    /**
     * Sends the position once a second while playing. It reposts itself only in Playing, and
     * setState removes it before posting a fresh one, so at most one copy is queued.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called by a playlist manager's worker thread once it has read a saved playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the posted task works on the service seen now even
        // if instance is cleared meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Plays only while still waiting for this very id. A load that comes after
                    // clearPendingPlaylist (as in onDestroy), after setResumeOnLoad(false) or for
                    // another playlist is ignored.
                    if (service.resumeOnLoad && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        // The index is read before clearPendingPlaylist resets it to -1.
                        int index = service.pendingTrackIndex;
                        service.clearPendingPlaylist();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the expanded playlist: a PLAY request
     * waiting for that playlist stops waiting, since the page that asked for the expansion hands
     * the new list over itself.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // resumeOnLoad is not checked here, so the wait ends whatever its value is.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.clearPendingPlaylist();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static hooks can reach this service while it lives; onDestroy clears it
        // only if it still points here.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8 (API 26). IMPORTANCE_LOW keeps the playback notification
        // silent, and creating a channel with an id that already exists makes no second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built on this service, through which pages call the public
        // getters and setters.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the action is null, and no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the current player type stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named playlist other than the one held must be loaded first; without an id, the
            // held playlist is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylistAndPlay(intent, playlistId, index);
            } else if (state == PlaybackState.Paused && (index == -1 || AudioItem.areSame(currentItem, playlist.getItem(index)))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // With no index the current track plays, clamped to 0, so -1 becomes 0. With no
                // playlist, play(-1) reports that there is no track.
                play(index == -1 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // A player cannot be paused before it is prepared, so the request is kept and
                // onPrepared applies it.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A negative result means the playlist did not move, and the track that is on keeps
            // playing.
            if (playlist != null && playlist.previous() >= 0) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells the playlist the advance was asked for by the user, as against
            // TRACK_ENDED from onCompletion.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) >= 0) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // START only records the player type; nothing plays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Not sticky: a killed process does not bring the service back to replay a request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending manager receiver and releases the player before the instance is
        // cleared.
        clearPendingPlaylist();
        releasePlayer();
        handler.removeCallbacks(positionTicker);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The PLAY request names a playlist the service does not hold (the page may be gone): the
     * request's own intent loads it through the page's playlist manager, and onPlaylistLoaded
     * plays the track; the manager's "not loaded" or error broadcast ends the wait.
     */
    private void loadPlaylistAndPlay(Intent intent, String playlistId, int index) {
        // A newer PLAY replaces any earlier wait and unregisters its receiver.
        clearPendingPlaylist();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without the page's load intent and broadcast prefix, the playlist can neither be loaded
        // nor heard about, so the request fails at once.
        if (loadIntent == null || prefix == null) {
            broadcastError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Turned on for each request; a page can turn it off with setResumeOnLoad while the load
        // runs.
        resumeOnLoad = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // Shows the requested title while the playlist loads, before any track is known.
            setNowPlayingText(title);
        }
        // Manager broadcasts are named by the prefix; for example, prefix "x." gives
        // "x.broadcast.PLAYLIST_NOT_LOADED" and "x.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Acts only while a wait is pending; a broadcast after the playlist has arrived or
                // the wait was cleared is ignored.
                if (pendingPlaylistId != null) {
                    clearPendingPlaylist();
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
            }
        };
        // Registered before send(), so a failure broadcast from the load cannot arrive before
        // anyone listens.
        broadcaster.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlaylist();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Starts the playlist's track at index; assets open from the playlist's folder. */
    private void play(int index) {
        // Covers both a missing playlist and an index outside it, including -1.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_track_to_play));
            return;
        }
        // Releasing first retires the old player, so its late callbacks fail the mp == player
        // check, and it drops any pause deferred for the old track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Sent after currentItem and the playlist index are set, so a page that queries the
        // service on this broadcast sees the new track.
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        // Preparing already starts foreground, with a notification titled by the text set just
        // above.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder. For example, folder "radio"
                // and uri "a.mp3" open "radio/a.mp3", while a null or empty folder opens the uri
                // as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                // The asset is a slice of the packaged file, so offset and length are passed. The
                // descriptor may be closed once setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs without blocking this thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the asset or set the source stops playback and reports the track's
            // title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events from a player that has since been replaced are ignored.
        if (mp == player && pauseWhenPrepared) {
            pauseWhenPrepared = false;
            // Prepared but never started, the player sits at the start of the track in Paused, and
            // a later PLAY resumes it with start().
            setState(PlaybackState.Paused);
        } else if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The track ended: the next one under the order and repeat mode plays, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // TRACK_ENDED lets the playlist's order and repeat mode pick the next index; a
            // negative result stops playback.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED) >= 0) {
                play(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stopPlayback clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    /** Stops the track that is on, if any, and forgets it. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // stopSelf ends the started state, but a bound service lives on until its pages unbind.
        stopSelf();
    }

    private void releasePlayer() {
        // A deferred pause belongs to the player being released, so it is dropped with it.
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so pages holding it can read the state from there.
            playlist.playerState = newState;
        }
        // The ticker is removed on every change and posted again only for Playing, so two tickers
        // never run at once.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000L);
        }
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Posting again with the same id updates the one notification with the current title
            // and its playing or paused text.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    /** Tapped, it opens the page that owns the playlist (its id is the page's class name). */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_playing))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist's id is used as a class name in this app's package, so the tap opens
            // that page directly; SINGLE_TOP reuses it when it is already on top.
            Intent page = new Intent().setClassName(this, playlist.id);
            page.putExtra("fromNotification", true);
            page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Android 12 requires a mutability flag, and UPDATE_CURRENT refreshes the extras of an
            // existing PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // null counts as "", and an unchanged text sends no broadcast.
        text = text != null ? text : "";
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a page's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service takes the page's playlist; the track that is on plays on. */
    public void setPlaylist(Playlist newPlaylist) {
        // Only the reference changes: the player keeps playing the current item, even if the new
        // playlist lacks it.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track that is on, or "" when none is. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track in milliseconds, or -1 when no track is playing or paused. */
    public int getCurrentPosition() {
        // -1 covers Preparing and Stopped, when the player is not asked.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is on: preparing, playing or paused. */
    public boolean hasTrack() {
        // Follows currentItem, which play() sets and stopPlayback clears.
        return currentItem != null;
    }

    /** True while a live stream is on. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** Off, a PLAY request still waiting for its playlist does not play when the playlist comes. */
    public void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Pages get the action strings through these getters, since the constants are private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
