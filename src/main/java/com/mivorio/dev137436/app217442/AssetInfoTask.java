/*
 * Reads the tags of one bundled asset off the UI thread: the descriptor's byte range is given to a
 * MediaMetadataRetriever, and a TrackInfo is built from it. The callback gets the result on the UI
 * thread, or null when the retriever throws.
 */
package com.mivorio.dev137436.app217442;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. Executed with the asset's descriptor, which it closes when
 * done; the callback hears on the UI thread.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the packaged file, so only its start offset and length are
            // read, not the whole descriptor.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                asset.close();
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null info here means the tags could not be read.
        callback.onTrackInfo(info);
    }
}
