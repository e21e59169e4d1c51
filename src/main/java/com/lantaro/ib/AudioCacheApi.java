/*
 * Declares the calls a bound client uses to drive the offline audio cache: queueing and cancelling
 * downloads, reading and changing per-url entries, and switching to or merging cache files. Every
 * entry is keyed by its url string, and StatusListener reports each status change of an entry.
 */
package com.lantaro.ib;

import android.app.PendingIntent;

/**
 * Calls a bound client makes on the offline audio cache; implemented by AudioCacheService.
 */
public interface AudioCacheApi {

    /**
     * Told about every status change of a cache entry.
     */
    interface StatusListener {
        /**
         * url is the entry key, the same string given to queueDownload and the other calls.
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /**
     * Stores the resume position (ms) of the entry.
     */
    void setProgress(String uri, int progress);

    /**
     * Queues a download of url into the cache folder; autoPlayIntent is fired when it is done and
     * autoPlay is set. False when nothing could be queued.
     */
    boolean queueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /**
     * Same as queueDownload(from, false, false, null).
     */
    boolean downloadFile(String from);

    /**
     * Cancels a queued or running download of url.
     */
    void cancelDownload(String url);

    /**
     * Deletes the cached file of url and resets its entry.
     */
    boolean deleteItem(String url);

    /**
     * The entry of url, or an empty item; never null.
     */
    CacheItem getItem(String url);

    /**
     * Whether an entry exists for url; unlike getItem, this tells an absent entry apart from an
     * empty one.
     */
    boolean hasItem(String url);

    /**
     * The kept flag of the entry.
     */
    boolean isCached(String url);

    /**
     * Absolute path in the cache folder for a url key or a bare file name; "" when none.
     */
    String getItemPath(String url);

    /**
     * Merges an older cache file into the current map, then deletes it.
     */
    void mergeAndDelete(String filename);

    void setItemFlag(String url, boolean flag);

    void setItemStatus(String url, CacheItem.Status status);

    /**
     * Switches to the cache file of that name.
     */
    void setCurrentFile(String filename);
}
