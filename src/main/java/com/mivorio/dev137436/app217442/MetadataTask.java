package com.mivorio.dev137436.app217442;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, on the web or on the device. Executed with the file's URI; the
 * callback hears on the UI thread.
 */
public class MetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoCallback callback;

    public MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers reads a web URL as well as a path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo reads from the retriever here, before release runs in finally.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open or read gives null, which the callback receives
            // as no info.
            return null;
        } finally {
            try {
                // Released whether or not the tags were read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
