package com.mivorio.dev137436.app217442;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: artist, album and year, each null when the track has none.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * All three tags are read once here, so later use of the retriever does not change this
     * object.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
