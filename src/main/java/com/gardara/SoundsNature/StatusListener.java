/*
 * Called by AudioCacheMap with the URI and its new status after a status setter runs.
 */
package com.gardara.SoundsNature;

public interface StatusListener {
    void onItemStatusChange(String fromUri, CacheItem.Status status);
}
