/*
 * Saves the in-memory cache map registered under a file name to the app-private file of that name
 * while a foreground notification is shown. The outcome is reported by a local broadcast that
 * carries the file name.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file, as
 * a foreground service, and answers SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Foreground status is taken once per service creation, before any intent is handled, so a
        // save can run while the app is in the background. IntentService stops itself after its
        // last intent, which ends the foreground state.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // CANCELLED is the default and stays when no map is registered under the name; then
        // nothing is written and the file keeps its old contents.
        String result = BROADCAST_CANCELLED;
        if (map != null) {
            try {
                // save writes a copy of the map's entries taken first, so entries changed during
                // the write do not affect what is written.
                map.save(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
