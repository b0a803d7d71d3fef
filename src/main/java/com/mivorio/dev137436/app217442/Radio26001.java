/*
 * Runs a radio playlist screen that shows tracks in a RecyclerView and drives a bound audio
 * service by sending it action intents. Loading, expanding and saving the playlist happen in a
 * separate playlist-manager service, and its results come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver replaces the activity's playlist, syncs it into the audio
 * service and rebinds the list. onStart binds the audio service and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them. Context-menu entries run a permission
 * flow for setting ringtones, start or remove cache downloads, or open a track-info dialog that
 * background tasks fill.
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

public class Radio26001 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
   /**
    * Ids of the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog sets
    * its content each time it is shown. DIALOG_GETTING_TRACK_INFO is the indeterminate wait
    * dialog, and preparing it is what starts the metadata fetch. DIALOG_TRACK_INFO shows the
    * result from the trackInfo fields.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   private static boolean enabled = true;
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   /**
    * Each receiver field is non-null exactly while that receiver is registered with
    * broadcastManager. onStart creates and registers a receiver only when its field is null, and
    * onStop unregisters it and sets the field back to null. This way a second onStart never
    * registers a receiver twice.
    */
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private CacheStatusTask cacheTask;
   private View trackInfoView;
   /**
    * Content of the track-info dialog, written by setTrackInfo and saved to and restored from the
    * instance Bundle under the matching TrackInfo keys. onPrepareDialog hides every optional
    * section whose string is null or empty. trackInfoScrollY is the dialog's scroll offset, read
    * live in onSaveInstanceState and applied again after layout.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is non-null while the wait dialog's request is
    * running. Every task callback compares it with isSameAs and drops its result when it has been
    * cleared or replaced, so clearing this field is how a cancelled or finished request gets
    * ignored. It is saved as a Parcelable so a recreated activity knows a fetch was in progress.
    */
   AudioItem pendingItem;
   /**
    * The running metadata task, if any. onDestroy and the wait dialog's cancel listener cancel it,
    * and showTrackInfo and the error paths clear it.
    */
   TrackInfoTask infoTask;
   /**
    * The uri of the last live stream whose Shoutcast fetch failed. isNewHtml compares against it,
    * so a later request for the same stream skips the network and opens the dialog with empty
    * Shoutcast info. volatile makes a write from another thread visible to the UI thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays describe a playlist the playlist manager has to expand,
    * rather than one built inline. It chooses between loadPlaylist and direct building in
    * onCreate. It also makes onRestart reload or re-expand, and makes onStop save the playlist.
    */
   private boolean playlistExpandable;
   /**
    * Consumed by onServiceConnected and refreshPlaylistAdapter. Whichever runs first with both a
    * playlist and a service starts track 0 when this flag is set, then clears it.
    */
   private boolean needsAutoStart;
   private boolean retainingConfig;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Records that refresh progress should be visible once the refresh menu item exists.
    * updateRefreshItem sets it when refreshItem is still null. onCreateOptionsMenu then expands
    * the item it finds, and hideRefreshProgress clears the flag. It is kept across recreation as
    * StartProgressWhenActionReady.
    */
   private boolean progressShown;
   /**
    * Whether the options menu keeps its refresh entry. onCreateOptionsMenu removes the entry and
    * forgets refreshItem when this is false.
    */
   private boolean refreshNeeded;
   /**
    * True while the result dialog is open. onCreate uses it to pick a max age of 0 for the reload,
    * and onSaveInstanceState uses it to decide whether to read the dialog's scroll position.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheManager cacheHelper;
   private SeekBar progressBar;
   private TextView timeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 marks the value as not yet set. onCreate fills it from AppInfo.getAppNameResId, and the
    * share paths later pass it to AppInfo.getAppName for the fallback text.
    */
   int accentColor = -1;
   /**
    * A ringtone request parked across permission dialogs. pendingType is the context-menu group (1
    * ringtone, 2 notification, 3 alarm) and pendingIndex is the playlist row. -1 in both means no
    * request. The flow resets both when it completes, is declined or is cancelled.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   private PlaybackSource playerType = PlaybackSource.STREAM;
   private Toast toast = null;
   private int themeColor = -536870913;
   private int accentTextColor = -536870913;
   /**
    * bindRequested is set as soon as bindService is called, and serviceBound only once
    * onServiceConnected runs. onStart binds only when both are false, so a bind still in flight is
    * not requested a second time. onStop unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags gate which entries onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on. Each starts false.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   private boolean shareEnabled = false;
   /**
    * The visibility the blink timer applies on its next tick, flipped after every tick.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Created with the activity on the main thread, so runnables posted to it from task callbacks
    * run on the main thread, where dialogs and toasts can be touched.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
    * once, by onServiceConnected or by refreshPlaylistAdapter, whichever first has both a playlist
    * and a service, and is then reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to the audio service. On connect it adopts the service and refreshes the playback
    * controls. It then reconciles playlists: when the service holds a non-empty playlist that
    * equals this activity's, the activity switches to the service's instance so both share one
    * object and one current index. Otherwise the service is given the activity's playlist. Finally
    * it plays a pending auto-play track or, failing that, track 0 when an auto start is pending.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         Radio26001.this.audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
         Radio26001.this.serviceBound = true;
         Radio26001.this.syncPlaybackUi();
         if (Radio26001.this.audioService != null && Radio26001.this.isCurrentPlaylistPlaying() && Radio26001.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Radio26001.this.startBlinking();
         }

         if (Radio26001.this.playlist != null && Radio26001.this.audioService != null) {
            Playlist p = Radio26001.this.audioService.getPlaylist();
            if (p != null && p.size() != 0) {
               // Taking the service's instance rather than keeping a separate copy means the list
               // adapter shows the index and state that the service itself advances.
               if (Radio26001.this.playlist.isSamePlaylist(p)) {
                  Radio26001.this.playlist = p;
                  // The same player type 3 is written wherever this activity hands a playlist to
                  // the service or sends it a play intent.
                  Radio26001.this.audioService.playerType = 3;
                  Radio26001.this.audioService.setResumeOnLoad(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Radio26001.this.playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(p);
                  }
               }
            } else {
               // The service had no playlist or an empty one, so it takes the activity's.
               // Resume-on-load is switched off in both branches, so the handover alone starts no
               // playback.
               Radio26001.this.audioService.setPlaylist(Radio26001.this.playlist);
               Radio26001.this.audioService.playerType = 3;
               Radio26001.this.audioService.setResumeOnLoad(false);
            }

            // A pending auto-play track takes priority over the plain auto start. Both flags are
            // cleared so that refreshPlaylistAdapter, the other place that acts on them, does not
            // start playback a second time.
            if (Radio26001.this.autoPlayTrack >= 0) {
               Radio26001.this.playTrack(Radio26001.this.autoPlayTrack);
               Radio26001.this.autoPlayTrack = -1;
               Radio26001.this.needsAutoStart = false;
               return;
            }

            if (Radio26001.this.needsAutoStart) {
               Radio26001.this.playTrack(0);
               Radio26001.this.needsAutoStart = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Radio26001.this.serviceBound = false;
      }
   };

   /**
    * Connection to the cache service. On connect the service selects its cache file and merges
    * this activity's own cache file into it. On disconnect cacheHelper is dropped along with the
    * bound flag.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         Radio26001.this.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
         Radio26001.this.cacheBound = true;
         Radio26001.this.audioCacheService.selectFile("audio_cache.dat");
         Radio26001.this.audioCacheService.loadAndMerge("Radio26001_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Radio26001.this.cacheBound = false;
         Radio26001.this.cacheHelper = null;
      }
   };

   // Toggles the time display on and off while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (Radio26001.this.timeView != null) {
            // titleBlinkVisible holds the state to apply on this tick, so each tick sets the time
            // view's visibility and then flips the flag. Over two ticks the time is shown once and
            // hidden once.
            if (Radio26001.this.titleBlinkVisible) {
               Radio26001.this.timeView.setVisibility(View.VISIBLE);
            } else {
               Radio26001.this.timeView.setVisibility(View.INVISIBLE);
            }

            Radio26001.this.titleBlinkVisible = !Radio26001.this.titleBlinkVisible;
         }
      }
   });

   /**
    * Polls the service once, then reposts itself one second later while the service reports it is
    * playing, so the loop ends on its own when playback stops or pauses. A position of -1 means
    * there is no position: the bar gets -1 and the time reads 0:00. Without a seek bar only the
    * time text is updated, and the repost goes through timeView instead.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Radio26001.this.audioService != null) {
            int position;
            if (Radio26001.this.progressBar != null) {
               position = Radio26001.this.audioService.getCurrentPosition();
               if (position != -1) {
                  Radio26001.this.progressBar.setProgress(position);
                  Radio26001.this.setTimeText(TimeFormatter.format(position));
               } else {
                  Radio26001.this.progressBar.setProgress(position);
                  Radio26001.this.setTimeText("0:00");
               }

               if (Radio26001.this.audioService.isPlaying()) {
                  Radio26001.this.progressBar.postDelayed(Radio26001.this.progressUpdater, 1000L);
               }
               return;
            }

            position = Radio26001.this.audioService.getCurrentPosition();
            if (position != -1) {
               Radio26001.this.setTimeText(TimeFormatter.format(position));
            } else {
               Radio26001.this.setTimeText("0:00");
            }

            if (Radio26001.this.audioService.isPlaying()) {
               Radio26001.this.timeView.postDelayed(Radio26001.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds share text for one item. After the title, the non-empty album, artist and year go in
    * parentheses, separated by commas. For example, title "Song", no album, artist "Band" and year
    * "1999" give "Song (Band, 1999)". A remote item also gets a space and its uri. With no title
    * the uri alone is used, and a null item or an item with neither leaves an empty title. The
    * text is then formatted into the listening_to string.
    */
   private String buildNowPlayingText(AudioItem track) {
      String title = "";
      if (track != null) {
         String ct = track.title;
         if (ct != null && ct.length() > 0) {
            String album = track.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = track.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = track.year;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of album, artist and year is
            // present, so a bare title stays bare.
            if (hasAlbum || hasArtist || hasYear) {
               ct = ct + " (";
               if (hasAlbum) {
                  ct = ct + album;
                  if (hasArtist) {
                     ct = ct + ", " + artist;
                  }

                  if (hasYear) {
                     ct = ct + ", " + year;
                  }
               } else if (hasArtist) {
                  ct = ct + artist;
                  if (hasYear) {
                     ct = ct + ", " + year;
                  }
               } else if (hasYear) {
                  ct = ct + year;
               }

               ct = ct + ")";
            }

            // ct is non-empty at this point, so a remote item with title text T and uri U gives "T
            // U".
            title = track.isRemote() ? (ct.length() > 0 ? ct + " " : ct) + track.uri : ct;
         } else {
            String url = track.uri;
            if (url != null && url.length() > 0) {
               title = track.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{title});
   }

   /**
    * Storage-permission step of setting a sound. type is the context-menu group, 1 to 3, and is
    * also used as the permission request code, so onRequestPermissionsResult can map the answer
    * back. When storage writing is already granted, the sound is set at once and the request is
    * cleared. Otherwise the method either asks directly or first shows a rationale dialog whose OK
    * button makes the request. Declining or cancelling that dialog clears the parked request.
    */
   private void requestRingtonePermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String msg = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // pendingType holds the same value as type, because it was stored on entry to
                     // this method.
                     ActivityCompat.requestPermissions(Radio26001.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio26001.this.pendingType);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Radio26001.this.pendingType = -1;
                     Radio26001.this.pendingIndex = -1;
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio26001.this.pendingType = -1;
                  Radio26001.this.pendingIndex = -1;
               }
            };
            this.showPermissionDialog(msg, okListener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Groups 1 and 2 pass through as sound types 1 and 2. Group 3 becomes type 4, the alarm
         // value that getRingtoneTypeName expects. Any other group sets nothing but still clears
         // the request.
         switch (type) {
         case 1:
            this.setRingtone(index, 1);
            break;
         case 2:
            this.setRingtone(index, 2);
            break;
         case 3:
            this.setRingtone(index, 4);
            break;
         default:
            break;
         }

         this.pendingType = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMs in its
    * max-age extra. onCreate passes 0 while a track-info dialog is open or being fetched, and
    * 86400000 ms (24 hours) otherwise. The answer arrives as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes the receiver start a fresh expansion.
    */
   private void loadPlaylist(long maxAgeMs) {
      Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.LOAD", (Uri)null, this, Radio26001_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio26001_playlist.json");
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
      this.startService(intent);
   }

   /**
    * Completes a track-info request. infoTask and pendingItem are cleared first, so any later
    * callback for the same request fails its pendingItem check. The dialog work is posted to
    * handler so it runs on the main thread whichever thread calls this. Inside, the wait dialog is
    * removed before the result dialog is shown, and the scroll offset is reset so new content
    * opens at the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.infoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               Radio26001.this.setTrackInfo(item, info);
               Radio26001.this.trackInfoScrollY = 0;
               Radio26001.this.showingTrackInfo = true;
               Radio26001.this.showDialog(DIALOG_TRACK_INFO);
               Radio26001.this.isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies the order to both the activity's playlist and the service's playlist, which can be
    * separate objects, and stores the order's name under PLAYLIST_MODE, which getPlaylistMode
    * reads first. commit writes synchronously. A toast appears only for a non-empty message; the
    * options-menu callers pass null and so stay silent.
    */
   private void setShuffleMode(Playlist.PlaybackOrder order, String msg) {
      if (this.playlist != null) {
         this.playlist.playbackOrder = order;
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.playbackOrder = order;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }

   /**
    * Sets repeat through the service's own setter and on the activity's playlist, then stores the
    * mode's name under REPEAT_MODE in the same preferences file as the playlist mode. A toast
    * appears only for a non-empty message, which only the repeat indicator button supplies.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeat);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeat;
      }

      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }

   /**
    * Fills the dialog fields from an item and optional Shoutcast info. Artist, album and year are
    * always blanked, so only the title, Shoutcast block and description sections can appear.
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
      String message;
      // ShoutcastInfo.empty() is compared by identity. Only a real info object produces the
      // listener and bitrate lines.
      if (info != null && info != ShoutcastInfo.empty()) {
         // With a non-empty song title, the dialog title becomes the item title, two line
         // separators, then the song title, for example "Station", a blank line, then "Song".
         String lineSeparator = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         int stringRes;
         // A streamStatus of 0 selects the offline status text, and any other value selects
         // online.
         if (info.streamStatus != 0) {
            stringRes = R.string.metadata_status_online;
         } else {
            stringRes = R.string.metadata_status_offline;
         }

         // Five lines: status, current and unique listeners, peak listeners, maximum listeners,
         // and bitrate.
         message = this.getString(stringRes) + lineSeparator
               + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator
               + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator
               + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator
               + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
      } else {
         this.trackInfoTitle = item.title;
         message = "";
      }

      this.trackInfoShoutcast = message;
      // These empty strings make onPrepareDialog hide the artist, album and year sections.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * One click listener serves both buttons and tells them apart by its which argument,
    * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing with back or an outside tap goes to
    * cancelListener instead.
    */
   private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows exactly one of play and pause. Pause is shown only when enablePause is true and the
    * service holds this activity's playlist; otherwise play is shown. The buttons are looked up
    * lazily and cached, and a missing view is skipped.
    */
   private void updatePlayPauseButtons(boolean enablePause) {
      int i;
      if (enablePause && this.isCurrentPlaylistPlaying()) {
         i = 1;
      } else {
         i = 0;
      }

      if (this.playButton == null) {
         ImageButton imageButton = (ImageButton)this.findViewById(R.id.play);
         this.playButton = imageButton;
      }

      if (this.playButton != null) {
         if (i != 0) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         ImageButton imageButton = (ImageButton)this.findViewById(R.id.pause);
         this.pauseButton = imageButton;
      }

      if (this.pauseButton != null) {
         if (i != 0) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty, and the file at the path
    * the service returns for it exists on disk.
    */
   private boolean isCachedFileAvailable(String filename) {
      return this.audioCacheService != null && filename != null && filename.length() > 0 && (new File(this.audioCacheService.getFilePath(filename))).exists();
   }

   /**
    * Every caller here passes a track uri. The result is true for a non-null value that differs
    * from lastBadHtml, and false for null or for the uri whose fetch last failed.
    */
   private boolean isNewHtml(String html) {
      boolean retVal;
      if (html != null && !html.equals(this.lastBadHtml)) {
         retVal = true;
      } else {
         retVal = false;
      }

      return retVal;
   }

   /**
    * Write-settings step, taken when the app cannot yet write system settings. OK opens the system
    * screen for this package with request code 50. onActivityResult then checks canWriteSettings
    * again and, if writing is now allowed and a request is still parked, continues into
    * requestRingtonePermission. Declining or cancelling clears the parked request.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      String msg = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
               Radio26001.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               Radio26001.this.pendingType = -1;
               Radio26001.this.pendingIndex = -1;
               break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio26001.this.pendingType = -1;
            Radio26001.this.pendingIndex = -1;
         }
      };
      this.showPermissionDialog(msg, okListener, cancelListener);
   }

   // Hands the new playlist to the audio service, carrying over the current track and state
   // when the service is playing an equivalent playlist.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = this.audioService.getPlaylist();
         if (currentPlaylist != null) {
            // prepare is called before the comparisons below.
            Playlist.prepare();
            // When the service's playlist already matches the activity's, the new playlist is
            // handed over without copying an index. Otherwise the service's playlist must at least
            // be the same playlist as the new one; if it is not, the method returns and the
            // service keeps its own playlist.
            if (!currentPlaylist.matches((Object)this.playlist)) {
               if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is used only if the item at it is the item the service
               // reports as playing. Otherwise the playing item is looked up in the new playlist,
               // first as an item and then by uri. Example: the service plays X, but its list has
               // Y at index 2; if X sits at 5 in the new list, 5 becomes the current index.
               int index = currentPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1, or one outside the new playlist, leaves the new playlist's own
               // current index as it is.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copies the live playback state, so the new object reports the same playing or paused
            // state the service is in.
            newPlaylist.playerState = this.audioService.getPlaybackState();
         }

         // Also reached when the service had no playlist at all, in which case no index or state
         // was carried over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   /**
    * One Toast is reused and its text replaced, so repeated taps show the latest message rather
    * than queuing several toasts.
    */
   private void showToast(String msg) {
      if (msg != null && msg.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }
   }

   /**
    * theme -1 means no colour was supplied. In that case the toolbar theme attribute is resolved
    * and that theme's primary colour is used; if no theme is found, the previous themeColor is
    * kept. themeColor then tints the play, pause and stop icons and the title and time text.
    */
   private void applyToolbarColors(int theme) {
      if (theme == -1) {
         int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            theme = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            this.themeColor = theme;
         }
      } else {
         this.themeColor = theme;
      }

      // The accent text colour defaults to themeColor and is replaced by the toolbar theme's
      // secondary colour when that theme resolves.
      this.accentTextColor = this.themeColor;
      int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeColor);
      }

      ImageView imageButton = (ImageView)this.findViewById(R.id.play);
      if (imageButton != null) {
         imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView imageButton2 = (ImageView)this.findViewById(R.id.pause);
      if (imageButton2 != null) {
         imageButton2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(this.themeColor);
      }

      TextView timeText = (TextView)this.findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(this.themeColor);
      }

      ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
      if (stopImage != null) {
         stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Final step of setting a sound, reached once the storage permission is settled. It refuses
    * live streams, and refuses type 1 on devices without telephony. Otherwise it starts
    * SetRingtoneService with the item, the playlist folder and the type; the outcome comes back as
    * a broadcast on ringtoneReceiver. Unmounted external storage, a missing playlist or an invalid
    * index each end in a long toast. type must be 1, 2 or 4, because getRingtoneTypeName throws
    * for anything else.
    */
   private void setRingtone(int index, int type) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem track = null;
            if (this.playlist.isValidIndex(index)) {
               track = this.playlist.getItem(index);
            }

            if (track != null) {
               String displayName;
               // A live stream has no file to copy, so only a message naming the requested sound
               // type is shown.
               if (track.type.isLiveStream()) {
                  displayName = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)});
                  Toast.makeText(this, displayName, Toast.LENGTH_LONG).show();
               } else if (this.isPhoneDevice() || type != 1) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", track);
                  intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String title = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)});
         Toast.makeText(this, title, Toast.LENGTH_LONG).show();
      }
   }

   private void setTimeText(String text) {
      if (this.timeView == null) {
         this.timeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.timeView != null) {
         this.timeView.setText(text);
      }
   }

   /**
    * Makes index current in the activity's playlist, hands that playlist to the service and sends
    * a play intent carrying the index. The item is read through the adapter only to confirm the
    * row exists; without an adapter item or a service, nothing happens beyond setting the index.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
      AudioItem track;
      if (adapter != null) {
         track = adapter.getItem(index);
      } else {
         track = null;
      }

      if (track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setResumeOnLoad(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing titleView makes the following syncPlaybackUi rewrite the title, because that
         // method sets the title only when titleView is null.
         this.titleView = null;
         // If the service is not bound yet, the same intent is used to bind with flag 1,
         // Context.BIND_AUTO_CREATE. onServiceConnected then refreshes the UI in place of
         // syncPlaybackUi.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, 1);
            return;
         }

         this.syncPlaybackUi();
      }
   }

   /**
    * statusText keeps the text even when the view is missing. It is saved in the instance state,
    * and the Stopped state and the now-playing handlers compare it against no_track.
    */
   private void setTitleText(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Accepts only the sound types 1, 2 and 4 that setRingtone receives, and throws
    * IllegalArgumentException for any other value.
    */
   private String getRingtoneTypeName(int type) {
      String retVal;
      switch (type) {
      case 1:
         retVal = this.getString(R.string.ringtone);
         break;
      case 2:
         retVal = this.getString(R.string.notification_sound);
         break;
      case 4:
         retVal = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return retVal;
   }

   /**
    * Lower-cases the fixed prefix, giving "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds a playlist with this activity's storage key, the current playback order and repeat
    * OFF, and publishes it as the manager's current playlist. It then asks the manager service to
    * expand it from the four track resource arrays and save the result to the playlist JSON. The
    * result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; both hide the
    * refresh progress that updateRefreshItem shows here.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio26001_PlaylistManager.class);
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.storageKey = "Radio26001/radio_playlist_217442_137436_26001";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.playbackOrder = this.getPlaylistMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.ownerClassName = this.getClass().getName();
      Radio26001_PlaylistManager.setCurrentPlaylist(pe.build());
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", R.array.Radio26001_track_files);
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio26001_track_titles);
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio26001_track_descriptions);
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio26001_track_types);
      String fname = "Radio26001_playlist.json";
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", fname);
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.updateRefreshItem();
   }

   /**
    * Attaches the playlist to the list and restores the saved scroll position. It then performs
    * any pending auto start, but only while the service is stopped or paused on a different
    * playlist.
    */
   private void refreshPlaylistAdapter() {
      if (this.playlistView == null) {
         return;
      }

      // The adapter is created once and afterwards only given the new playlist, so later loads do
      // not replace it.
      if (this.playlistView.getAdapter() == null) {
         this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio26001));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // listIndex is the first fully visible row saved by savePlaylistState, so the list reopens
      // where it was left, or at row 0 when nothing was saved.
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if (this.playlist != null && this.audioService != null) {
         boolean isSame;
         if (this.autoPlayTrack >= 0) {
            isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // The && binds tighter than ||. A stopped service always starts the track, while a
            // paused service starts it only when it holds another playlist.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With no auto-play track and no auto start pending, nothing is played and the method
            // ends here.
            if (!this.needsAutoStart) {
               return;
            }

            isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
               this.playTrack(0);
            }
         }

         this.needsAutoStart = false;
      }
   }

   /**
    * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
    * getPreferences(0), the activity's own file that holds the list position, player state and
    * current track.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", 0);
   }

   /**
    * Looks up the order with fallbacks: first the saved PLAYLIST_MODE name, then the activity's
    * playlist, then the service, and finally SEQUENTIAL.
    */
   private Playlist.PlaybackOrder getPlaylistMode() {
      String savedOrder = this.getPrefs().getString("PLAYLIST_MODE", null);
      // valueOf throws IllegalArgumentException for a stored name that is not a PlaybackOrder
      // constant.
      Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
      if (order == null) {
         if (this.playlist != null) {
            return this.playlist.playbackOrder;
         }

         if (this.audioService != null) {
            return this.audioService.getPlaybackOrder();
         }

         order = Playlist.PlaybackOrder.SEQUENTIAL;
      }

      return order;
   }

   /**
    * Saves the list position and playlist state to the activity's own preferences. It runs from
    * onPause and before a manual refresh, and saves nothing without a layout manager.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
         // example in an empty list, and that is stored as 0 so scrollToPosition later gets a
         // valid row.
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds a playlist equal to this activity's, whatever its play state.
    * AudioServiceReceiver uses it to ignore broadcasts about other playlists, and the prev and
    * next buttons use it to choose between commanding the service and moving the local cursor.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * The time view is made visible after the timer stops, because the timer may have stopped on a
    * hidden tick.
    */
   private void stopBlinking() {
      if (this.blinkTimer != null && this.timeView != null) {
         this.blinkTimer.stop();
         this.timeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * From API 23 writing system settings needs the user's grant, checked with
    * Settings.System.canWrite. Earlier levels have no such grant, so the answer is true.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Phone type 0 is PHONE_TYPE_NONE, so a device without telephony gives false. With no
    * TelephonyManager at all, the device is treated as a phone.
    */
   private boolean isPhoneDevice() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      return tm == null || tm.getPhoneType() != 0;
   }

   /**
    * Shows progress by expanding the refresh item's action view. If the menu item does not exist
    * yet, it only records progressShown, and onCreateOptionsMenu expands the item once it is
    * created.
    */
   private void updateRefreshItem() {
      boolean showWhenReady;
      if (this.refreshItem != null) {
         this.refreshItem.expandActionView();
         showWhenReady = false;
      } else {
         showWhenReady = true;
      }

      this.progressShown = showWhenReady;
   }

   /**
    * Puts the seek bar at 0 and the time at 0:00, looking the bar up first if it was dropped in
    * onStop.
    */
   private void resetProgress() {
      if (this.progressBar == null) {
         this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.progressBar != null) {
         this.progressBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Counterpart of updateRefreshItem: collapses the action view and clears the deferred flag, so
    * a menu built later shows no progress.
    */
   private void hideRefreshProgress() {
      if (this.refreshItem != null) {
         this.refreshItem.collapseActionView();
      }

      this.progressShown = false;
   }

   /**
    * Pulls the current state from the service, and acts only when the service holds this
    * activity's playlist. The title is filled only when titleView is null, which is the case
    * before the first lookup and after playTrack or onStop. The time comes from the position,
    * shown as 0:00 for -1 or with no track, and pause is shown while the service is playing.
    */
   private void syncPlaybackUi() {
      if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
         if (this.audioService.hasTrack()) {
            if (this.titleView == null) {
               this.setTitleText(this.audioService.getNowPlayingText());
            }

            int progress = this.audioService.getCurrentPosition();
            this.setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
            // Starts the one-second progressUpdater loop, which keeps reposting itself until
            // playback stops.
            if (this.audioService.isPlaying() && this.timeView != null) {
               this.timeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }

   /**
    * Publishes the activity's playlist to the manager, then asks it to write the playlist JSON.
    * The manager reports back with PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.SAVE", (Uri)null, this, Radio26001_PlaylistManager.class);
      String fname = "Radio26001_playlist.json";
      intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", fname);
      Radio26001_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Negative indices are ignored. Any other index goes to playTrack, which only moves the cursor
    * when the adapter has no item at that index.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) {
         return;
      }

      this.playTrack(index);
      Radio26001.getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for one row. Each entry's group id selects the action (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row index, which
    * onContextItemSelected reads back. The info entry exists only when the row has an item, and
    * every entry needs a valid index.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem track = this.playlist.getItem(index);
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Offering a ringtone needs both the allowed flag and a telephony device, matching the
         // check setRingtone makes later.
         if (this.ringtoneAllowed && this.isPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio26001_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return Radio26001.activityHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int reqCode, int resultCode, Intent data) {
      // Request code 50 comes from the write-settings screen. resultCode is not read; the grant is
      // checked again with canWriteSettings, and a refusal clears the parked request.
      if (reqCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingIndex != -1) {
               this.requestRingtonePermission(this.pendingType, this.pendingIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }

      super.onActivityResult(reqCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Transport and mode buttons. Play hands the playlist to the service and starts it at the
    * playlist's current index, or 0 without a playlist. Pause and stop send the matching service
    * action and do nothing before the service is bound.
    */
   @Override
   public void onClick(View v) {
      if (v == null) return;
      int id = v.getId();
      if (id == R.id.play) {
         if (this.audioService == null) {
            return;
         }

         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         int index = 0;
         if (this.playlist != null) {
            index = this.playlist.getCurrentIndex();
         }

         intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", index);
         intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
         this.startService(intent);
         Radio26001.getEventName();
         this.getActivityTitleForAnalytics();
      } else if (id == R.id.pause) {
         if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }
      } else if (id == R.id.stop) {
         if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }
      } else if (id == R.id.prev) {
         // Previous and next go through the service only when it holds this playlist. Otherwise
         // they move the activity's playlist cursor and redraw the list, so the next play starts
         // from the new row.
         if (this.isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         } else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (this.isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         } else if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         // Any order other than SEQUENTIAL counts as on, so a tap while shuffling switches to
         // SEQUENTIAL, and a tap while sequential switches to SHUFFLE.
         if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
            this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         } else {
            Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
            this.setShuffleMode(order, this.getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
         // playlist's mode, or from OFF when there is no playlist.
         Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeat) {
            case OFF:
               repeat = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeat, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeat, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               repeat = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeat, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Dispatches on the group id set when the menu was built, using the item id as the playlist
    * index; an item id of -1 goes to the superclass. A known group returns true even when its
    * checks fail and nothing happens, and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int track = item.getItemId();
      if (track == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      Intent intent;
      AudioItem aci;
      boolean sp;
      switch (groupId) {
      // Groups 1 to 3 pass through the write-settings step first when the app cannot write
      // settings, and otherwise go straight to the storage-permission step. Both steps park the
      // group and index for the callbacks.
      case 1:
         if (this.ringtoneAllowed) {
            if (this.canWriteSettings()) {
               this.requestRingtonePermission(1, track);
            } else {
               this.requestWriteSettingsPermission(1, track);
            }

            return true;
         }
         break;
      case 2:
         if (this.notificationAllowed) {
            if (this.canWriteSettings()) {
               this.requestRingtonePermission(2, track);
            } else {
               this.requestWriteSettingsPermission(2, track);
            }

            return true;
         }
         break;
      case 3:
         if (this.alarmAllowed) {
            if (this.canWriteSettings()) {
               this.requestRingtonePermission(3, track);
            } else {
               this.requestWriteSettingsPermission(3, track);
            }

            return true;
         }
         break;
      // Shares the selected row's description, falling back to the app name when that text is
      // empty. A missing playlist or item shows a toast instead of sending anything.
      case 4:
         if (this.shareAllowed) {
            String shareText;
            if (this.playlist != null) {
               aci = this.playlist.getItem(track);
               if (aci != null) {
                  shareText = this.buildNowPlayingText(aci);
                  if (shareText.length() == 0) {
                     shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                  }

                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  intent = null;
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               intent = null;
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
               this.startActivity(intent);
               return true;
            }
         }
         break;
      // Only records the item and shows the wait dialog. The fetch itself starts in
      // onPrepareDialog, which runs each time that dialog is shown.
      case 6:
         if (this.playlist != null) {
            aci = this.playlist.getItem(track);
            if (aci != null) {
               aci.type.isLiveStream();
               this.pendingItem = aci;
               this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         break;
      // Download and then play. This builds a PLAY intent for the audio service with the row
      // index, player type, playlist id, the manager's action prefix and the title, plus a
      // PendingIntent that reloads the playlist JSON. The PLAY intent is wrapped in an immutable
      // PendingIntent that the cache service receives, directly when bound or through a DOWNLOAD
      // intent otherwise. Live streams and items that cannot be downloaded are skipped.
      case 11:
         if (this.playlist != null) {
            aci = this.playlist.getItem(track);
            if (aci != null && aci.isDownloadable() && !aci.type.isLiveStream()) {
               // Each PendingIntent gets its own request code from RequestCodeGenerator, because
               // PendingIntents for the same target that differ only in extras would otherwise be
               // treated as one.
               int requestId = RequestCodeGenerator.nextId();
               Playlist currentPlaylist = this.playlist;
               String selectedTitle = aci.title;
               Intent autoPlayIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", (Uri)null, this, AudioService.class);
               autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", track);
               autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
               if (currentPlaylist != null) {
                  autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX", Radio26001_PlaylistManager.getActionPrefix());
               if (selectedTitle != null && !selectedTitle.isEmpty()) {
                  autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", selectedTitle);
               }

               Intent loadIntent = Radio26001_PlaylistManager.newLoadIntent(this, "Radio26001_playlist.json");
               autoPlayIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
               PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
               if (autoPlayPendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               if (this.audioCacheService != null) {
                  this.audioCacheService.startDownload(aci.uri, false, true, autoPlayPendingIntent);
               } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", aci.uri);
                  cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                  this.startService(cacheIntent);
               }

               Radio26001.getEventName();
               this.getActivityTitleForAnalytics();
            }
         }
         break;
      // Download only, with autoplay off. It goes straight to the bound cache service, or through
      // a DOWNLOAD intent when the service is not bound.
      case 12:
         if (this.playlist != null) {
            aci = this.playlist.getItem(track);
            if (aci != null && aci.isDownloadable() && !aci.type.isLiveStream()) {
               if (this.audioCacheService != null) {
                  this.audioCacheService.download(aci.uri);
               } else {
                  intent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", aci.uri);
                  intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                  this.startService(intent);
               }

               return true;
            }
         }
         break;
      // Cancelling needs the bound cache service; without it the group does nothing and still
      // returns true.
      case 13:
         if (this.playlist != null && this.audioCacheService != null) {
            aci = this.playlist.getItem(track);
            if (aci != null) {
               this.audioCacheService.cancelDownload(aci.uri);
               return true;
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(track);
         Radio26001.getEventName();
         this.getActivityTitleForAnalytics();
         break;
      // Pause and stop act only when the row is the service's current track on this playlist.
      // Other rows return true with no effect.
      case 16:
         if (this.audioService != null && this.playlist != null) {
            sp = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
            if (sp) {
               this.audioService.playerType = 3;
               this.audioService.setResumeOnLoad(false);
               intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
               return true;
            }
         }
         break;
      case 17:
         if (this.audioService != null && this.playlist != null) {
            sp = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
            if (sp) {
               this.audioService.playerType = 3;
               this.audioService.setResumeOnLoad(false);
               intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
               return true;
            }
         }
         break;
      // Resets the saved progress for the row's uri to 0, first stopping playback when the row is
      // the current track, and then redraws the list. Without a bound cache service, a row that is
      // not current changes nothing.
      case 18:
         if (this.audioService != null && this.playlist != null) {
            sp = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
            boolean causesRefresh = false;
            if (sp) {
               this.audioService.playerType = 3;
               this.audioService.setResumeOnLoad(false);
               this.audioService.stopPlayback();
               if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.uriAt(track), 0);
               }

               causesRefresh = true;
            } else if (this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.uriAt(track), 0);
               causesRefresh = true;
            }

            if (causesRefresh) {
               RecyclerView.Adapter cp = this.playlistView.getAdapter();
               if (cp != null) {
                  cp.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;
      // Deletes the cached file for the row's uri, through the bound cache service or through a
      // DELETE intent when the service is not bound.
      case 19:
         if (this.playlist != null) {
            aci = this.playlist.getItem(track);
            if (aci != null) {
               if (this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(aci.uri);
                  return true;
               }

               intent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", aci.uri);
               this.startService(intent);
               return true;
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Sets up the controls and list, restores the saved dialog and menu state, and then starts or
    * builds the playlist. An expandable playlist is loaded through the manager, whose broadcast
    * arrives after onStart has registered the receiver. A fixed playlist is built inline and shown
    * at once.
    */
   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio26001_activity_title);
      // The controls layout is inflated into the stub, and if inflation returns null the stub is
      // hidden.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
         stub.setInflatedId(-1);
         View radioControls = stub.inflate();
         if (radioControls == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         ImageButton imageButton = (ImageButton)this.findViewById(R.id.play);
         this.playButton = imageButton;
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         ImageButton imageButton = (ImageButton)this.findViewById(R.id.pause);
         this.pauseButton = imageButton;
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if (this.stopButton == null) {
         ImageButton imageButton = (ImageButton)this.findViewById(R.id.stop);
         this.stopButton = imageButton;
      }

      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
      this.playlistView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.layoutManager);
      // Only filled on the first creation, since the field starts at -1.
      if (this.accentColor == -1) {
         this.accentColor = AppInfo.getAppNameResId(this);
      }

      boolean gettingTrackInfo;
      // Reads back the keys written by onSaveInstanceState. A saved pendingItem marks a fetch that
      // was running, and it forces the reload's max age to 0 just as an open result dialog does.
      if (state != null) {
         gettingTrackInfo = state.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = gettingTrackInfo;
         this.lastBadHtml = state.getString("LastBad7Html");
         this.pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = state.getString("TrackInfoTitle");
         this.trackInfoAlbum = state.getString("TrackInfoAlbum");
         this.trackInfoArtist = state.getString("TrackInfoArtist");
         this.trackInfoYear = state.getString("TrackInfoYear");
         this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
         this.trackInfoDescription = state.getString("TrackInfoDescription");
         this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
         this.statusText = state.getString("StatusText");
         if (this.statusText != null) {
            this.setTitleText(this.statusText);
         }

         this.progressShown = state.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = state.getBoolean("NeedRefreshAction");
         this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      // AutoPlayTrack defaults to -1, which means no track should start on its own.
      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.needsAutoStart = false;
      // When the manager is already loading or expanding, no new request is made, and the running
      // one reports to the receiver registered in onStart. After recreation the saved expandable
      // flag is kept; on a fresh start it is computed again.
      if (!Radio26001_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio26001_track_types, R.array.Radio26001_track_files);
         if (this.playlistExpandable) {
            this.refreshNeeded = true;
            long maxAgeMs;
            // A max age of 0 while a track-info dialog is open or being fetched, otherwise
            // 86400000 ms, which is 24 hours.
            if (!this.showingTrackInfo && !gettingTrackInfo) {
               maxAgeMs = 86400000L;
            } else {
               maxAgeMs = 0L;
            }

            this.loadPlaylist(maxAgeMs);
         } else {
            // A fixed playlist is built synchronously from the four resource arrays and shown at
            // once, with no manager round trip.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.storageKey = "Radio26001/radio_playlist_217442_137436_26001";
            pe = pe.loadResources(this, R.array.Radio26001_track_files, R.array.Radio26001_track_titles, R.array.Radio26001_track_descriptions, R.array.Radio26001_track_types);
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.playbackOrder = this.getPlaylistMode();
            pe.repeatMode = Playlist.RepeatMode.OFF;
            pe.ownerClassName = this.getClass().getName();
            this.playlist = pe.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         if (state == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio26001_track_types, R.array.Radio26001_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         if (Radio26001_PlaylistManager.isExpanding(this)) {
            this.updateRefreshItem();
         }
      }

      // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on
      // this screen.
      this.setVolumeControlStream(3);
      LinearLayout banner = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, banner, AdConfig.Placement.CONTENT);
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the colour from the toolbar theme until
      // onToolbarSwatchReady supplies one.
      this.applyToolbarColors(-1);
   }

   /**
    * Creates each managed dialog once; the content shown each time comes from onPrepareDialog. The
    * result dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
    * reach its fields and scroll position, and both its OK button and its cancel clear
    * showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog retVal;
      if (id != DIALOG_TRACK_INFO) {
         if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dlg = new ProgressDialog(this);
            String message = this.getString(R.string.getting_track_info);
            dlg.setMessage(message);
            dlg.setIndeterminate(true);
            // Cancelling the wait dialog interrupts the running task and clears pendingItem, so a
            // late result is ignored. This happens only when a task exists.
            DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Radio26001.this.infoTask != null) {
                     Radio26001.this.infoTask.cancel(true);
                     Radio26001.this.infoTask = null;
                     Radio26001.this.pendingItem = null;
                     Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            };
            dlg.setOnCancelListener(cl);
            retVal = dlg;
         } else {
            retVal = super.onCreateDialog(id);
         }
      } else {
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         int title = R.string.track_info_dialog_title;
         DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Radio26001.this.showingTrackInfo = false;
            }
         };
         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Radio26001.this.showingTrackInfo = false;
            }
         };
         retVal = new AlertDialog.Builder(this).setTitle(title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
      }

      return retVal;
   }

   /**
    * Share and refresh are removed from the inflated menu unless they are enabled. refreshItem is
    * kept only while refresh is needed, and progress that updateRefreshItem recorded before the
    * item existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.shareEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.progressShown) {
            this.updateRefreshItem();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout banner = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, banner, AdConfig.Placement.CONTENT);
   }

   /**
    * Cancels a running info task with interruption and drops pendingItem, so callbacks still in
    * flight find no match.
    */
   @Override
   protected void onDestroy() {
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retVal;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         retVal = true;
         break;
      // The list position is saved first so it survives the reload, and then expansion starts.
      case R.id.refresh:
         this.savePlaylistState();
         this.startPlaylistExpand();
         Radio26001.getEventName();
         this.getActivityTitleForAnalytics();
         retVal = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            retVal = true;
            break;
         }
         retVal = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            retVal = true;
            break;
         }
         retVal = false;
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            retVal = true;
            break;
         }
         retVal = false;
         break;
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, and
      // appends the uri of a remote current item. With no service track it describes the
      // playlist's current item. With nothing at all it names the app.
      case R.id.share:
         String shareText = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, new Object[]{title});
            }

            AudioItem aci = this.audioService.getCurrentItem();
            if (aci != null && aci.isRemote()) {
               if (shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + aci.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         if (shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
         }

         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         retVal = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, (String)null);
         retVal = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, (String)null);
         retVal = false;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }
         retVal = true;
         break;
      default:
         retVal = false;
         break;
      }

      if (!retVal) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Saves the list position each time the activity leaves the foreground, and clears the
    * configuration-change marker.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * Fills whichever managed dialog is about to show. For the wait dialog it starts the fetch for
    * pendingItem. For the result dialog it writes the saved fields into trackInfoView.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id != DIALOG_TRACK_INFO) {
         if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
               // A live stream whose uri is not the last failed one gets a Shoutcast fetch. A
               // repeat of a failed uri opens the result dialog at once with empty Shoutcast info.
               if (item.type.isLiveStream()) {
                  if (this.isNewHtml(item.uri)) {
                     this.pendingItem = item;
                     MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                        @Override
                        public final void onResult(ShoutcastInfo info) {
                           if (Radio26001.this.pendingItem != null && Radio26001.this.pendingItem.isSameAs(item)) {
                              Radio26001.this.showTrackInfo(item, info);
                           }
                        }

                        @Override
                        public final void onError(String uri, int code) {
                           if (Radio26001.this.pendingItem != null && Radio26001.this.pendingItem.isSameAs(item)) {
                              Radio26001.this.infoTask = null;
                              Radio26001.this.pendingItem = null;
                              // Remembering the failed uri makes the next request for this stream
                              // skip the network fetch.
                              Radio26001.this.lastBadHtml = item.uri;
                              if (Radio26001.this.handler != null) {
                                 Radio26001.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                       Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                       Radio26001.this.showToast(Radio26001.this.getString(R.string.error_getting_track_info));
                                    }
                                 });
                              }
                           }
                        }
                     };
                     MetadataFetchTask task = new MetadataFetchTask(streamListener);
                     this.infoTask = task;
                     task.execute(new String[]{item.uri});
                     return;
                  }

                  this.showTrackInfo(item, ShoutcastInfo.empty());
                  return;
               }

               this.pendingItem = item;
               TrackInfoCallback fileListener = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                     // A null TrackInfo counts as a failure. A non-null one is not read, and the
                     // dialog shows only the item's title and description.
                     if (info == null) {
                        this.onError(item);
                     } else if (Radio26001.this.pendingItem != null && Radio26001.this.pendingItem.isSameAs(item)) {
                        Radio26001.this.showTrackInfo(item, ShoutcastInfo.empty());
                     }
                  }

                  private void onError(AudioItem requestItem) {
                     if (Radio26001.this.pendingItem != null && Radio26001.this.pendingItem.isSameAs(requestItem)) {
                        Radio26001.this.infoTask = null;
                        Radio26001.this.pendingItem = null;
                        if (Radio26001.this.handler != null) {
                           Radio26001.this.handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Radio26001.this.showToast(Radio26001.this.getString(R.string.error_getting_track_info));
                              }
                           });
                        }
                     }
                  }
               };
               // Asset items read metadata from the packaged file's descriptor with AssetInfoTask;
               // other files use MetadataTask on the uri.
               if (item.isAsset()) {
                  AssetInfoTask task2 = new AssetInfoTask(fileListener);
                  this.infoTask = task2;

                  try {
                     String url = item.uri;
                     // Asset paths are relative to the playlist folder when one is set.
                     // A restored wait dialog can get here before the playlist has loaded;
                     // its folder is the page's own, the first part of its storage key.
                     String prefix = this.playlist != null ? this.playlist.folder : "Radio26001";
                     if (prefix != null && !"".equals(prefix)) {
                        url = prefix + "/" + url;
                     }

                     // openFd throws an IOException for a missing or compressed asset, which the
                     // catch handles like a fetch error.
                     task2.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                     return;
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                              Radio26001.this.showToast(Radio26001.this.getString(R.string.error_getting_track_info));
                           }
                        });
                     }
                     return;
                  }
               }

               MetadataTask task3 = new MetadataTask(fileListener);
               this.infoTask = task3;
               task3.execute(new String[]{item.uri});
               return;
            }

            // The wait dialog was shown with no pending item, so it is removed and an error toast
            // appears instead.
            if (this.handler != null) {
               this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Radio26001.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                     Radio26001.this.showToast(Radio26001.this.getString(R.string.error_getting_track_info));
                  }
               });
            }
         }
      } else {
         // Each optional section (artist, album, year, Shoutcast, description) has a heading, a
         // divider and text, which are shown together when its string is non-empty and hidden with
         // GONE otherwise. The title falls back to track_has_no_title.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
               String s;
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  s = this.trackInfoTitle;
               } else {
                  s = this.getString(R.string.track_has_no_title);
               }

               text.setText(s);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // Posting waits for the new text to be laid out, so the saved offset applies to
                  // the new content rather than being limited by the old content height.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio26001.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the context-menu groups used by requestRingtonePermission. A grant
    * maps them to sound types 1, 2 and 4, a denial sets nothing, and both outcomes clear the
    * parked request.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingIndex, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingIndex, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setRingtone(this.pendingIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   /**
    * When the activity returns from the background with an expandable playlist, the manager's last
    * status decides what happens. EXPANDED runs the expansion again, SAVED reloads a copy up to a
    * day old, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.resetInterstitialTimer();
         PlaylistStatus status = Radio26001_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
    * Marks that a configuration change is in progress; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. TrackInfoScrollY is written only while the result
    * dialog is showing, and otherwise onCreate's default of 0 applies.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", this.progressShown);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds to the audio service and registers the three local receivers, each only if it is not
    * already in place. Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service when it
    * is not running.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlaybackSource(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.audioServiceConnection, 1);
      }

      // Only these actions reach AudioServiceReceiver. Each receiver field doubles as the flag
      // that says it is registered.
      if (this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // On the first start audioService is still null, so this does nothing and onServiceConnected
      // does the refresh instead.
      this.syncPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved unless the manager is already saving or expanding it.
      if (this.playlistExpandable && !Radio26001_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // The service is unbound once a bind was requested, even if it has not completed yet.
      // Clearing bindRequested here lets onStart bind again the next time the activity becomes
      // visible.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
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
      // Cached views are dropped so they are looked up again. A null titleView also lets
      // syncPlaybackUi rewrite the title later.
      this.titleView = null;
      this.progressBar = null;
      this.hideRefreshProgress();
   }

   /**
    * A swatch of -1 means no swatch was found, and the controls keep their background. accentRgb
    * is passed on even when it is -1, which makes applyToolbarColors resolve the colour from the
    * theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int accentRgb) {
      if (swatchRgb != -1) {
         this.toolbarColor = swatchRgb;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(accentRgb);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev137436.app217442.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns playlist-manager results into list and service updates. LOADED and EXPANDED both take
    * the manager's current playlist, force repeat OFF and the saved order, sync it into the
    * service and rebind the list. LOADED also saves the playlist back and refreshes the playback
    * UI, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding from
    * resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = false;
         if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService is decided before the playlist is replaced, by comparing the service
            // with the old playlist. The service then gets the new playlist too when it had none
            // or held the old one.
            if (Radio26001.this.audioService != null
                  && (Radio26001.this.audioService.getPlaylist() == null || Radio26001.this.audioService.getPlaylist().isSamePlaylist(Radio26001.this.playlist))) {
               updateService = true;
            }

            Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder order = Radio26001.this.getPlaylistMode();
            Playlist loadedPlaylist = Radio26001_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Radio26001.this.playlist = loadedPlaylist;
               Radio26001.this.playlist.repeatMode = repeat;
               Radio26001.this.playlist.playbackOrder = order;
               Radio26001.this.syncServicePlaylist(Radio26001.this.playlist);
               Radio26001.this.refreshPlaylistAdapter();
               // Saving the freshly loaded playlist writes it back to the JSON file with the
               // repeat and order just applied.
               Radio26001.this.savePlaylist();
               if (updateService) {
                  Radio26001.this.audioService.setPlaylist(Radio26001.this.playlist);
                  Radio26001.this.audioService.playerType = 3;
               }

               Radio26001.this.syncPlaybackUi();
               if (Radio26001.this.audioService != null && Radio26001.this.isCurrentPlaylistPlaying()
                     && Radio26001.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Radio26001.this.startBlinking();
               }
            }
            return;
         }

         // No saved playlist could be used, so it is rebuilt from the track resources.
         if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio26001.this.startPlaylistExpand();
            return;
         }

         if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Radio26001.this.audioService != null
                  && (Radio26001.this.audioService.getPlaylist() == null || Radio26001.this.audioService.getPlaylist().isSamePlaylist(Radio26001.this.playlist))) {
               updateService = true;
            }

            Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
            Playlist.PlaybackOrder order = Radio26001.this.getPlaylistMode();
            Playlist expandedPlaylist = Radio26001_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               Radio26001.this.playlist = expandedPlaylist;
               Radio26001.this.playlist.repeatMode = repeat;
               Radio26001.this.playlist.playbackOrder = order;
               Radio26001.this.syncServicePlaylist(Radio26001.this.playlist);
               Radio26001.this.refreshPlaylistAdapter();
               if (updateService) {
                  Radio26001.this.audioService.setPlaylist(Radio26001.this.playlist);
                  Radio26001.this.audioService.playerType = 3;
               }
            }

            Radio26001.this.hideRefreshProgress();
            return;
         }

         // Of the ERROR statuses, only ERROR_EXPANDING has an effect: it hides the refresh
         // progress that the expansion showed.
         if (!"com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio26001.this.hideRefreshProgress();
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
      }
   }

   /**
    * Updates the controls from audio service broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored while the service holds a different playlist, so another
         // screen's playback does not change these controls.
         if (!Radio26001.this.isCurrentPlaylistPlaying()) {
            return;
         }

         // Each playback state sets the title, buttons, blinking and progress. Preparing shows the
         // new title and resets the time. Stopped resets progress and blanks a real title. Playing
         // syncs from the service. Paused shows play and starts blinking. The list is redrawn
         // after every state change so row highlights follow.
         if ("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
            intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if (Radio26001.this.audioService != null) {
                  Radio26001.this.setTitleText(Radio26001.this.audioService.getNowPlayingText());
               }

               Radio26001.this.updatePlayPauseButtons(true);
               Radio26001.this.stopBlinking();
               if (Radio26001.this.progressBar != null) {
                  Radio26001.this.progressBar.setProgress(0);
               }

               Radio26001.this.setTimeText("0:00");
               break;
            case Stopped:
               Radio26001.this.resetProgress();
               Radio26001.this.updatePlayPauseButtons(false);
               Radio26001.this.stopBlinking();
               if (Radio26001.this.statusText != null && !Radio26001.this.statusText.equals(Radio26001.this.getString(R.string.no_track))) {
                  Radio26001.this.setTitleText("");
               }
               break;
            case Playing:
               Radio26001.this.syncPlaybackUi();
               Radio26001.this.updatePlayPauseButtons(true);
               Radio26001.this.stopBlinking();
               break;
            case Paused:
               Radio26001.this.updatePlayPauseButtons(false);
               Radio26001.this.startBlinking();
               break;
            default:
               break;
            }

            RecyclerView.Adapter listAdapter = Radio26001.this.playlistView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
            return;
         }

         // The seek position from the broadcast drives both the bar and the time text, or only the
         // text when there is no bar.
         if ("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
            int progress;
            if (Radio26001.this.progressBar != null) {
               progress = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
               Radio26001.this.progressBar.setProgress(progress);
               Radio26001.this.setTimeText(TimeFormatter.format(progress));
               return;
            }

            progress = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
            Radio26001.this.setTimeText(TimeFormatter.format(progress));
            return;
         }

         // Empty text becomes the no_track placeholder. New text that arrives while the service is
         // stopped is blanked if the title already shows something other than no_track.
         if ("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String npText = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
            if (npText != null && npText.length() != 0) {
               if (Radio26001.this.audioService != null && Radio26001.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && Radio26001.this.statusText != null
                     && !Radio26001.this.statusText.equals(Radio26001.this.getString(R.string.no_track))) {
                  npText = "";
               }
            } else {
               npText = Radio26001.this.getString(R.string.no_track);
            }

            Radio26001.this.setTitleText(npText);
            return;
         }

         // An ERROR broadcast puts its message in the title, and a missing message leaves the
         // title as it is.
         if (!"com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
            if (msg != null) {
               Radio26001.this.setTitleText(msg);
            }
         }
      }
   }

   // Reconciles the cache states of the playlist items with the cached files and the player state.
   final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean changedStatus = false;
         if (Radio26001.this.playlist != null && Radio26001.this.audioCacheService != null) {
            boolean ce = CachePrefs.isCachingEnabled();
            boolean qe = CachePrefs.isAutoDownloadEnabled();
            if (Radio26001.this.audioService != null) {
               boolean sp = Radio26001.this.playlist.isSamePlaylist(Radio26001.this.audioService.getPlaylist());
               // When the service plays another playlist, curItem is AudioItem.empty(), so no row
               // counts as current.
               AudioItem curItem = sp ? Radio26001.this.audioService.getCurrentItem() : AudioItem.empty();
               int c = Radio26001.this.playlist.size();

               for (int i = 0; i < c && !this.isCancelled(); ++i) {
                  AudioItem aci = Radio26001.this.playlist.getItem(i);
                  if (aci != null) {
                     String cacheItemKey = aci.uri;
                     boolean thisIsCurrent = aci.isSameAs(curItem);
                     if (Radio26001.this.audioCacheService.hasItem(cacheItemKey)) {
                        CacheItem ci = Radio26001.this.audioCacheService.getItem(cacheItemKey);
                        // A downloaded item whose file is gone, or whose caching is disabled, is
                        // marked not downloaded. An item in the DOWNLOADED state without the flag
                        // gets the flag if its file exists, and otherwise drops to NONE.
                        if (ci.downloaded) {
                           if (!(ce && Radio26001.this.isCachedFileAvailable(ci.fileName))) {
                              Radio26001.this.audioCacheService.setDownloaded(cacheItemKey, false);
                              changedStatus = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (ce && Radio26001.this.isCachedFileAvailable(ci.fileName)) {
                              Radio26001.this.audioCacheService.setDownloaded(cacheItemKey, true);
                           } else {
                              Radio26001.this.audioCacheService.setItemStatus(cacheItemKey, CacheItem.CacheState.NONE);
                           }

                           changedStatus = true;
                        }

                        CacheItem.CacheState s = ci.state;
                        // Queued items start downloading when auto download is on. PLAYING or
                        // STREAMING rows that are no longer the service's current item become
                        // STOPPED.
                        if (qe && s == CacheItem.CacheState.QUEUED) {
                           if (aci.isDownloadable() && !aci.type.isLiveStream()) {
                              Radio26001.this.audioCacheService.download(aci.uri);
                           }
                        } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING) && (!sp || !thisIsCurrent)) {
                           Radio26001.this.audioCacheService.setItemStatus(cacheItemKey, CacheItem.CacheState.STOPPED);
                           changedStatus = true;
                        }
                     }

                     // The current row takes its state from the service: STREAMING or PLAYING
                     // while playing, and PAUSED when paused. In any other state the row is left
                     // unchanged.
                     if (sp && thisIsCurrent) {
                        CacheItem.CacheState newState;
                        if (Radio26001.this.audioService.isPlaying()) {
                           if (Radio26001.this.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!Radio26001.this.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        Radio26001.this.audioCacheService.setItemStatus(cacheItemKey, newState);
                        changedStatus = true;
                     }
                  }
               }
            } else {
               // Without a service, only the downloaded-file checks run, since there is no current
               // item to track.
               int c = Radio26001.this.playlist.size();

               for (int i = 0; i < c && !this.isCancelled(); ++i) {
                  AudioItem aci = Radio26001.this.playlist.getItem(i);
                  if (aci != null) {
                     String cacheItemKey = aci.uri;
                     if (Radio26001.this.audioCacheService.hasItem(cacheItemKey)) {
                        CacheItem ci = Radio26001.this.audioCacheService.getItem(cacheItemKey);
                        if (ci.downloaded) {
                           if (ce && Radio26001.this.isCachedFileAvailable(ci.fileName)) {
                              continue;
                           }

                           Radio26001.this.audioCacheService.setDownloaded(cacheItemKey, false);
                        } else {
                           if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (ce && Radio26001.this.isCachedFileAvailable(ci.fileName)) {
                              Radio26001.this.audioCacheService.setDownloaded(cacheItemKey, true);
                           } else {
                              Radio26001.this.audioCacheService.setItemStatus(cacheItemKey, CacheItem.CacheState.NONE);
                           }
                        }

                        changedStatus = true;
                     }
                  }
               }
            }
         }

         return changedStatus;
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Cancelled runs and runs without changes leave the list as it is.
       */
      @Override
      protected final void onPostExecute(Boolean changedStatus) {
         if (!this.isCancelled() && changedStatus && Radio26001.this.playlistView != null) {
            RecyclerView.Adapter adapter = Radio26001.this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
