package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a map from a track URI to its CacheItem, and where the cached files go. Every
 * change of an item's state is told to statusListener. Safe to use from the background services.
 */
public class AudioCacheMap
{
    static final AudioCacheMap empty = new AudioCacheMap(null);

    /**
     * The directory of the cached files, set by AudioCacheService when it is created; items hold
     * only the file names, so a saved map stays valid wherever the directory is.
     */
    static String directory = "";

    interface DeleteListener
    {
        void onDeleteResult(String fromKey, String path, boolean success);
    }

    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap lets several services read and write without a lock; it refuses null keys,
     * hence the null checks in find and itemFor.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key)
    {
        return key != null ? items.get(key) : null;
    }

    /**
     * Returns the key's item, made if there is none; a null key gets an item that is not kept.
     */
    private CacheItem itemFor(String key)
    {
        CacheItem item = find(key);
        if (item == null) {
            item = new CacheItem();
            if (key != null) {
                items.put(key, item);
            }
        }
        return item;
    }

    /**
     * Takes over the other map's items; where both have a key, the other map's item wins.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // The items are shared, not copied: after a merge, a change to an item through either map
        // shows in both.
        items.putAll(other.items);
    }

    void setItemStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = itemFor(key);
        // Only a real change reaches the listener, so setting the same state twice is heard once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChange(key, state);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded)
    {
        itemFor(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    boolean isCached(String key)
    {
        CacheItem item = find(key);
        // The downloaded flag alone is not enough: an item with an empty file name counts as not
        // cached.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    boolean hasEntry(String key)
    {
        return find(key) != null;
    }

    /**
     * The path of the key's file in the cache directory; a key with no item is taken as a file
     * name there. "" when there is no file name.
     */
    String getFilePath(String key)
    {
        CacheItem item = find(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    void setFilePath(String key, String path)
    {
        // Only the last path part is kept, so the file must lie in the cache directory for
        // getFilePath to find it again.
        itemFor(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory named after the URI, e.g. "1a2b3c_song.mp3"; the hash keeps
     * same-named files of different URIs apart.
     */
    String makeFilePath(String key)
    {
        // key must not be null. The hash may be negative, e.g. -1 gives "ffffffff", so the prefix
        // is always 1 to 8 hex digits.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    String getDirectory()
    {
        return directory;
    }

    CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * Reads a map from the app-private file; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // A state renamed or dropped from CacheState makes valueOf throw
                // IllegalArgumentException on files saved with the old name.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to the app-private file, replacing it.
     */
    void save(Context context, String filename) throws IOException
    {
        // Copied first, so the count written matches the entries written even while other threads
        // change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The layout is a count, then per item: key, file name, downloaded, state name,
            // progress; load reads it in exactly this order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, such as a very long URI.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
