package com.mivorio.dev137436.app217442;

/**
 * One entry of the audio cache: the cached file's name in the cache directory, whether it is
 * downloaded, its download or playback state, and the playback progress recorded for it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts as "" rather than null, so it can be read before a file is assigned.
     */
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh item: no file, not downloaded, state NONE and progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
