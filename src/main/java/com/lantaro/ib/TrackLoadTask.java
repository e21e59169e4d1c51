/*
 * Reads an audio file's tags off the main thread. doInBackground picks a data source by the uri's
 * form and reads the tags into a TrackInfo. onPostExecute then hands that result, or null, to the
 * callback.
 */
package com.lantaro.ib;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file path, file:// uri or http(s) uri; the result (null on failure) goes to
 * the callback on the main thread.
 */
public class TrackLoadTask extends CacheLoadTask<String, TrackInfo> {

    private final DialogCallback callback;

    public TrackLoadTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is used; no argument, null or an empty string all give null
        // without creating a retriever.
        String uri = uris.length > 0 ? uris[0] : null;
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else if (uri.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
