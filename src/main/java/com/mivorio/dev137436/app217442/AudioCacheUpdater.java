package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, which is not the one in use, that KEY is
 * downloaded at PATH, and saves that file, as a foreground service. Answers SAVED or ERROR with the
 * start intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app217442.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev137436.app217442.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev137436.app217442.extra.PATH";

    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Same notification title as the saver, but a different id, so both can run at once
        // without replacing each other's notification.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // With no KEY, itemFor gives an item that is not kept, yet the file is still saved and
        // SAVED sent.
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        try {
            // The map still registered under that name is the one to update, else the file's.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the first download recorded creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // File name and downloaded flag are set before the state, so a listener hearing
            // DOWNLOADED finds the item already complete.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // When the map is the registered one, this also writes any other changes it holds.
            map.save(this, filename);
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All the start extras come back, so the receiver gets KEY, PATH and whatever else it
        // sent, such as the autoplay ones.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
