/*
 * Holds the per-url state of one cached audio file in public mutable fields; copy hands out a
 * separate instance carrying the same four values.
 */
package com.lantaro.ib;

/**
 * One entry of the offline audio cache, keyed by the audio url in AudioCacheMap.
 */
public class CacheItem {

    /**
     * Entry status; stored in the cache file by name.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Bare file name in the cache folder; "" when no file was assigned.
     */
    public String fileName = "";
    /**
     * Kept (pinned) flag: the file is meant to stay in the cache.
     */
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Resume position in ms.
     */
    public int progress;

    /**
     * A new empty item; callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All four fields are strings, enums or primitives, so field-by-field assignment leaves the
     * copy independent: changing its fields never alters this item.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
