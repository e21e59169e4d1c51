package com.lantaro.ib;

/**
 * Receives the tags of a local or remote file, on the main thread.
 */
public interface DialogCallback {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
