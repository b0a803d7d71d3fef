package com.mivorio.dev137436.app217442;

/**
 * Gets the tags that AssetInfoTask or MetadataTask read, on the UI thread.
 */
public interface TrackInfoCallback {

    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
