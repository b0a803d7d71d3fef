package com.mivorio.dev137436.app217442;

/** Where the pages' audio comes from. */
public enum PlaybackSource {
    /**
     * The only source: the pages play streams.
     */
    STREAM
}
