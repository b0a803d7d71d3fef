/*
 * Loads a saved cache map on the service's worker thread and hands it to AudioCacheService under
 * its file name. Local listeners are then told how the load went.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new map, registers it under that name with
 * AudioCacheService.registerCache, and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE extra echoed.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app217442.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // registerCache is called only when the load succeeds; on either exception nothing is
            // registered.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this reply, because every
        // category an intent carries has to be in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The merge flag comes back unchanged, false when it was absent, so the receiver knows
        // what to do with the loaded map without keeping its own record of the request.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
