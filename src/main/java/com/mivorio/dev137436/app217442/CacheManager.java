package com.mivorio.dev137436.app217442;

/**
 * The audio cache as its users see it; AudioCacheService implements it.
 */
public interface CacheManager
{
    /**
     * Told of every change of a cache item's state.
     */
    interface StatusListener
    {
        /**
         * key names the cache item; state is the state it has just entered.
         */
        void onStatusChange(String key, CacheItem.CacheState state);
    }
}
