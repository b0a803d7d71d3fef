package com.mivorio.dev137436.app217442;

/**
 * The cache settings asked by AudioCacheService and the pages. The app has no settings screen for
 * them, so both are on.
 */
public class CachePrefs
{
    /**
     * Static and not final, so code in this package can turn either setting off while the app
     * runs.
     */
    static boolean cachingEnabled = true;
    static boolean autoDownloadEnabled = true;

    /**
     * Whether tracks may be downloaded into the cache and cached files used or deleted.
     */
    public static boolean isCachingEnabled()
    {
        return cachingEnabled;
    }

    /**
     * Whether queued tracks are downloaded without being asked again.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }
}
