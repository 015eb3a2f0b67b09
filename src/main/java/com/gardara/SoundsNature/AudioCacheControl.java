/*
 * Declares what a caller bound to the cache service can do: start or queue downloads, delete
 * cached files and read or set the fields of each URI's item. Every method is keyed by the source
 * URI, except getCachePath and getKeyFor, which turns a file path back into its URI.
 */
package com.gardara.SoundsNature;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of AudioCacheService: downloads into the cache, deletion of cached
 * files, and the items of the current cache map.
 */
public interface AudioCacheControl {
    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCached(String fromUri);

    String getFilePath(String fromUri);

    boolean isItemInCache(String fromUri);

    boolean isItemAvailable(String fromUri);

    String getCachePath();

    String getKeyFor(String filename);

    CacheItem getItem(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemState(String fromUri, int size, CacheItem.Status status);

    void setItemPersistent(String fromUri, boolean persistent);
}
