package com.lantaro.ib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the result (null on failure) goes to the callback on the main
 * thread. The descriptor is closed when done.
 */
public class AssetDescriptorLoadTask extends CacheLoadTask<AssetFileDescriptor, TrackInfo> {

    private final DialogCallback callback;

    public AssetDescriptorLoadTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
