/*
 * Runs an Android service that tracks downloaded audio files in an AudioCacheMap keyed by source
 * URI, hands downloads to FileDownloader, and saves, loads and updates named cache files through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those helpers answer with local
 * broadcasts, which four inner receivers turn into map updates and matching AudioCache broadcasts
 * for the rest of the app. A static registry maps cache file names to maps, so a map can be found
 * by name; a save passes only the file name. savingFilename and loadingFilename allow one save and
 * one load per name at a time, pendingDownloads and activeDownloads decide when the foreground
 * download notification ends, and lastChangeMillis against lastSaveMillis decides whether a save
 * is due. onCreate must run first, because it sets the broadcaster, the shared cache directory and
 * the receivers that every later step relies on.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev137436.app217442.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current AudioCacheMap, named by currentFilename; each public query or setter delegates
 * to it and returns a default value when the map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager
{
    /**
     * Static registry from cache file name to map, shared by every instance and read through
     * getCacheMap; it stays null until the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver stays null while unregistered; onCreate creates and registers it and onDestroy
     * unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to; empty until selectFile picks one, and
     * copied into every download and cancel intent so that replies can be matched to their cache.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is in flight, or empty when none is; startSaving ignores a
     * second save of the same name until the saver receiver clears it.
     */
    private String savingFilename;
    /**
     * Name of the file that loadFile is loading, or empty; loadFile drops a repeated request for
     * that name until a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * The saver receiver loads this name once the save in flight ends, and loadFile clears it when
     * it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * Compared by hasUnsavedChanges: with a change at 1000 and a save at 1500 there is nothing to
     * save, and a later change at 1600 makes a save due again.
     */
    private long lastChangeMillis, lastSaveMillis;
    /**
     * If set, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheManager.StatusListener statusListener;

    /**
     * Handed to every map this service creates or adopts; a successful delete is reported as
     * DELETED, and a failed one as ERROR with a localized message that holds the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromKey, path);
            } else {
                broadcastErrorMessage(fromKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set as the statusListener of the current map, so item status changes reach the app as local
     * broadcasts.
     */
    private StatusListener itemListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChange(String key, CacheItem.CacheState state) {
            // This timestamp makes hasUnsavedChanges true, so the next saveIfChanged writes the
            // map.
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can turn it back into a CacheState
            // with valueOf.
            intent.putExtra("com.mivorio.dev137436.app217442.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev137436.app217442.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChange(key, state);
            }
        }
    };

    /**
     * Created with the object; deleteListener is declared above it and is therefore already set
     * here. onCreate replaces this map only if it is null or the shared empty map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * URIs of downloads this service is waiting for; created on first use and set back to null
     * when it becomes empty, so isPending also checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every progress update rewrites the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads that have not yet finished; each finish lowers it, and at zero it
     * is clamped to 0, changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Maps filename to cacheMap, or removes the entry when cacheMap is null; a null or empty name
     * leaves the registry untouched.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for a name that has
     * never been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the current map under currentFilename only when a status change came after the last
     * confirmed save; startSaving also ignores an empty name.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; the result comes
     * back through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
            // Set before the loader starts, so a repeated call for the same name is ignored until
            // the LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
            loadingFilename = filename;
            startService(intent);
            // Clearing the pending name here stops the saver receiver from starting a second load
            // of the same file.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent after a load or a merge is applied to the current map, carrying the file name.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load matching the in-flight name reports CANCELLED.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty FILE extra and no message, sent when the saver or loader fails or when
     * the downloader gives no message text.
     */
    final void broadcastEmptyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217442.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the private preference "notfound_" plus the name to true, so "old.cache" becomes
     * "notfound_old.cache", which loadAndMerge checks before starting a load; apply writes the
     * change in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the broadcaster, the notification channel, the current map, the shared cache
     * directory and the four result receivers; every other entry point depends on them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);  // does nothing if it already exists

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration. Its id "audio_cache" must match the
        // channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // make sure there is a map of our own to work with
        if (cacheMap == null || cacheMap == AudioCacheMap.empty) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes in the map would produce no broadcasts and no
        // lastChangeMillis stamp.
        cacheMap.statusListener = itemListener;
        // directory is a static field, so every AudioCacheMap works under "<cache dir>/audio" from
        // now on.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Downloader replies are matched on action plus CATEGORY_DEFAULT; the five actions cover
        // start, finish, progress, cancel and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app217442.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app217442.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app217442.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so startSaving accepts any name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so loadFile accepts any name.
                loadingFilename = "";
            }
        }
        // Receives replies from AudioCacheUpdater, which records a finished download into a cache
        // file that was not the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Chooses the work by intent action; START_NOT_STICKY tells the system not to recreate the
     * service after it is killed unless more start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START only brings the service up, so that onCreate runs.
        if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the current file name.
            String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // When ONLY_IF_CHANGED is true, the save happens only if hasUnsavedChanges; when it is
            // false or absent, the save always happens.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);

        } else if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
            // Boolean extras that are absent count as false; AUTOPLAY_INTENT may be null.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.mivorio.dev137436.app217442.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
            // The result comes later as a DELETED or ERROR broadcast.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first so that no reply arrives during teardown, then saves pending
     * changes while cacheMap is still set, then detaches the listeners.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names lets the save below start even if an earlier save of
            // the same name never replied.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because startSaving registers this map by name
        // for the saver.
        saveIfChanged();

        // break any lingering reference to external objects
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on, the public getters return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves without checking for changes; startSaving still skips an empty name and a name already
     * being saved.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Publishes the map in the static registry under filename before starting AudioCacheSaver,
     * because the intent carries only the name; startForegroundService is used so the start is
     * allowed while the app is in the background on newer platforms.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current: selecting the same name does nothing; with an existing current file,
     * that file is saved first and the new map is adopted without merging; with no current file,
     * the unnamed map's items are merged into the registered map of filename when one exists.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Registers the outgoing map under its own name so that the save and later
                    // lookups still find it after the switch.
                    registerCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    // autoLoad true carries items collected before any file was chosen into the
                    // selected file's map.
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /*
     * load the given cache file, merge the current cache into it, then delete the file
     */
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0) {
            // check if we already know this file was not found
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Merging the current file into itself would do nothing, so it is skipped.
            if (notFound || filename.equals(currentFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
            // The loader receiver reads MERGE_AND_DELETE from the reply to choose the merge
            // branch; loadingFilename is not set here.
            intent.putExtra("com.mivorio.dev137436.app217442.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Adopts the registered map of filename if one exists, otherwise creates, registers and starts
     * loading an empty map; in both cases filename becomes current.
     */
    private void switchCache(String filename, boolean autoLoad)
    {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            // Registered before the load starts, so the LOADED reply's switchCache finds this same
            // map and does not merge.
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = itemListener;
            // Merges only when asked to and when a different map is current; the old map's items
            // go into newCache.
            if (autoLoad && cacheMap != null && newCache != cacheMap) {
                // load and merge
                newCache.mergeFrom(cacheMap);
            }
            // The old map is no longer current; it stays in the registry only if it was registered
            // under a name.
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the save stamp counts as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Created once: ongoing, with the system download icon, and alerting only on the first post,
     * so progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False when no download is pending or when fromUri is null.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Like the other delegating setters, this does nothing once cacheMap is null.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * start downloading an audio file, autoplay if requested.
     *
     * @param overwrite       if the file is already downloaded then download it again
     * @param setAutoPlay     automatically start playing the audio on completion
     * @param autoPlayContent the intent that is sent on completion when autoplay is set
     * @return success or failure
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean setAutoPlay, PendingIntent autoPlayContent)
    {
        // A URI that is already pending counts as success and is not queued again, so
        // activeDownloads is not raised twice for it.
        if (isPending(fromUri)) {
            return true;
        }

        // Returns false for a missing map, an empty URI, or when caching is turned off.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE with no download; if the file is missing, the code goes on to
            // download it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // no need to re-download
                    cacheMap.setItemStatus(fromUri, CacheState.READY);
                    // notify the app that the file is already downloaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.TO_PATH", filePath);
                    localBroadcaster.sendBroadcast(broadcastIntent);

                    return true;
                }
            }
            // When CachePrefs does not allow caching nothing is queued and false is returned.
            if (CachePrefs.isCachingEnabled()) {
                // The foreground notification starts with empty text; PROGRESS updates later
                // rewrite it under the same id.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted only once a download is queued, since only a queued download sends the
                // DOWNLOADED, CANCELLED or ERROR broadcast that lowers activeDownloads again.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setItemStatus(fromUri, CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                dir.mkdirs();
                // The target path is chosen and stored now, so the map and the downloader intent
                // hold the same path.
                cacheMap.setFilePath(fromUri, cacheMap.makeFilePath(fromUri));

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                // Asks the server for audio only, and the list below passes text/html as the one
                // unacceptable type.
                intent.putExtra("com.mivorio.dev137436.app217442.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", setAutoPlay);
                // remember which cache file this came from in case it is not the current one on completion
                intent.putExtra("com.mivorio.dev137436.app217442.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The timestamp is sent with the request; cancelDownload sends one as well.
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayContent != null) {
                    intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", autoPlayContent);
                }
                intent.putExtra("com.mivorio.dev137436.app217442.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app217442.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Added after the downloader starts; the DOWNLOADED, CANCELLED and ERROR handlers
                // remove it again.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns what follows the last '/', or the last '\\' if there is no '/', or the whole string:
     * "/a/b/x.mp3" gives "x.mp3", "song" stays "song", "dir/" gives "", and null gives "".
     */
    private static String fileNameOf(String url)
    {
        if (url == null) {
            return "";
        }
        int pos = url.lastIndexOf('/');
        if (pos < 0) {
            pos = url.lastIndexOf('\\');
        }
        if (pos >= 0) {
            url = url.substring(pos + 1);
        }
        return url;
    }

    /**
     * DOWNLOADED carries both the source URI and the local path, for finished downloads in this
     * cache or in another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcastIntent);  // notify any listeners
    }

    /**
     * Unlike broadcastEmptyError, this ERROR carries a message and names the URI or file it
     * concerns.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FILE", file);
        localBroadcaster.sendBroadcast(broadcastIntent);  // notify any listeners
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(broadcastIntent);  // notify any listeners
    }

    /**
     * The set ignores duplicates, so adding a URI that is already pending has no effect.
     */
    private void addPending(String url)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Downloads with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * delete a file from the cache map.
     * the deletion happens in the background, and a DELETED
     * broadcast will be sent when it is done.
     *
     * @param fromUri the url of the file to delete
     * @return success (this does not indicate that the file has actually been deleted yet)
     */
    public final boolean deleteCachedFile(String fromUri)
    {
        // Returns false when there is no map, the URI is empty, caching is off, or the item is not
        // cached.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isCachingEnabled() && cacheMap.isCached(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // An existing file is deleted in the background and the callback updates the map;
                // a file that is already gone is marked not downloaded and READY at once, with no
                // broadcast.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // Runs later on the callback, so cacheMap may have been swapped or
                                // nulled by then; these setters skip a null map.
                                setDownloaded(fromUri, false);
                                setItemStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                    return true;
                }
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheState.READY);
            }
            // true is also returned for an empty stored path, in which case nothing changes.
            return true;
        }
        return false;
    }

    /**
     * cancel a queued or in-progress download
     */
    public final void cancelDownload(String fromUri)
    {
        // Only a QUEUED or DOWNLOADING item is cancelled; otherwise the call does nothing. The map
        // and counters change only when the downloader's CANCELLED broadcast arrives.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app217442.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes with the request so that the CANCELLED reply can be
                // matched to this cache.
                intent.putExtra("com.mivorio.dev137436.app217442.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean hasItem(String key)
    {
        if (cacheMap != null) {
            // note: this just tests if the item is in the Map, not if it has a cached file yet
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    /**
     * true only when the map reports a cached file for the key, unlike hasItem.
     */
    public final boolean isCached(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getFilePath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Turns FileDownloader broadcasts into map updates, pending and counter bookkeeping, and
     * AudioCache broadcasts; LocalBroadcastManager delivers them on the main thread.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.AUDIO_CACHE_FILENAME");
            // True only if the download was started while the current file was current; events for
            // other caches are still handled when the current map holds the URI.
            boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
                // Marks the item DOWNLOADING and adds it to pending again, which does nothing if
                // it is already pending.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);
                    // pass the information along
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(broadcastIntent);  // notify any listeners
                }
            }

            if ("com.mivorio.dev137436.app217442.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Updates the current map when the download belongs to it or when the map also
                    // holds this URI.
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        boolean setAutoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent throws CanceledException, which is ignored so
                        // that the rest of the handling still runs.
                        if (setAutoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Taken before the URI leaves the pending set; a download for the current
                        // cache counts as pending even if this instance never queued it.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // notify any listeners
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // When the last download ends, changes are saved and the notification
                            // is removed along with the foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // this may be downloaded for another file's cache
                    if (!isCurrentCache) {
                        // All original extras plus the cache name, key and path are forwarded to
                        // AudioCacheUpdater, whose reply comes through AudioCacheUpdaterReceiver;
                        // if the current map also held the URI, both this branch and the one above
                        // run.
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev137436.app217442.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.mivorio.dev137436.app217442.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev137436.app217442.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // Missing byte counts read as 0; the int casts feed setProgress, so a total of
                    // 2000000 with 500000 done shows a quarter-full bar.
                    long downloaded = intent.getLongExtra("com.mivorio.dev137436.app217442.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app217442.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.TO_PATH");
                    String file = (toPath != null) ? fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) total, (int) downloaded, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // The item is marked CANCELLED on every report, even when the counter is not
                    // changed.
                    cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);
                    // FileDownloader reports a cancel when it is asked and again when the transfer
                    // stops, so only the first report, while the download is still pending, lowers
                    // activeDownloads.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // A non-empty message is passed on with the URI; otherwise the ERROR broadcast
                    // has neither a message nor a file.
                    cacheMap.setItemStatus(fromUri, CacheState.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // broadcast the error to any listeners
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FILE", fromUri);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastEmptyError();
                    }
                    // were we waiting for this?
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by the KEY extra; it never touches cacheMap,
     * because those downloads belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // DOWNLOADED is broadcast whether or not the key is pending; only a pending key lowers
            // activeDownloads.
            if ("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.PATH");
                    boolean setAutoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                    if (setAutoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // are we waiting for this URL?
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // notify any listeners
                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // notify any listeners
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }

            // Only does counter bookkeeping for a pending key; no broadcast is sent.
            if ("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Like CANCELLED, this only clears a pending key and lowers the count; no error is
            // broadcast.
            if ("com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.KEY");
                if (key != null && key.length() > 0) {
                    // were we waiting for this?
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Matches saver replies against savingFilename and ignores replies for any other name; each
     * matching reply frees the name and then loads a pending file if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app217442.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app217442.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    savingFilename = "";

                    // was any other file selected meanwhile?
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                // lastSaveMillis is not updated, so the changes stay unsaved and the next
                // saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // was any other file selected meanwhile?
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts as not done, so the changes stay pending for the next
                    // saveIfChanged.
                    broadcastEmptyError();
                    savingFilename = "";

                    // was any other file selected meanwhile?
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes chosen by MERGE_AND_DELETE: a plain load of
     * the current file, or a merge of another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeIfLoaded = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.MERGE_AND_DELETE", false);
                    if (mergeIfLoaded) {
                        // Ignored when the loaded file is the current one; the loaded map must be
                        // found in the registry under filename.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = itemListener;
                                    // Merges current items into the loaded map, makes that map
                                    // current, and registers it under the current name so that
                                    // saves find it.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCache(currentFilename, cacheMap);
                                }

                                // getFileStreamPath looks in the app's files directory, not the
                                // audio cache directory; the result of the delete is not used.
                                File oldFile = getFileStreamPath(filename);
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(oldFile.getAbsolutePath());
                                }

                                // no sense trying this one again
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The merged file's name leaves the registry because its
                                        // data now lives under the current name.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Marks the merged map as changed so the next saveIfChanged writes
                                // it under the current name.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Applied only while the loaded file is still current; switchCache adopts
                        // the registered map and merges the current one into it if they differ.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Frees the name so that a later loadFile for the same file can start
                            // again.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                // Only the in-flight load's name matches; merge loads do not set loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so later merges skip it; for a plain
                // load of the in-flight name, an empty ERROR is broadcast instead.
                if (mergeAndDelete) {
                    // remember that this file could not be loaded, so later merges skip it
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app217442.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are ignored and not flagged, so a later loadAndMerge will try
                // the same file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
