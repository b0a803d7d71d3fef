package com.mivorio.dev137436.app217442;

/**
 * A stream's status as its Shoutcast server's 7.html page tells it.
 */
public class ShoutcastInfo {

    /**
     * Every count is zero and the title is empty. A separately built zero instance is not the same
     * object, so callers must use empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream (online), 0 when none does (offline). */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // songTitle is kept exactly as passed, and getSongTitle returns it unchanged.
        this.songTitle = songTitle;
    }

    /** The shared instance that means "no metadata"; pages compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** What the stream plays now, "" when the server names nothing. */
    public String getSongTitle() {
        return songTitle;
    }
}
