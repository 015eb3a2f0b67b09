/*
 * Holds the data kept for one URI, with fields that the map and the services set directly.
 */
package com.gardara.SoundsNature;

/**
 * What the cache map keeps for one URI: the folder its file is downloaded into, its size, its
 * status, and whether the downloaded file is kept.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty means no file: the map then gives an empty path and deletes nothing on eviction.
     */
    public String directory = "";
    public int size;
    public Status status = Status.READY;
    public boolean persistent;

    /**
     * The item of a URI the map does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
