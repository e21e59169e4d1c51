/*
 * Gives the track-info tasks one AsyncTask base plus a shared tag reader: readTags pulls four text
 * tags from a MediaMetadataRetriever the caller has already pointed at a source, and always ends
 * by passing it to release.
 */
package com.lantaro.ib;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks a screen keeps while its "getting track info" dialog is open; the
 * screen only cancels it. Also reads tags for the two tag tasks.
 */
public abstract class CacheLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Title, artist, album and year of the retriever's source; releases the retriever. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            // extractMetadata yields null for a tag the source lacks, so any of the four TrackInfo
            // fields may be null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Runs in finally so the retriever is released even when an extraction throws.
            release(retriever);
        }
    }

    /** release() declares IOException on newer APIs. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
