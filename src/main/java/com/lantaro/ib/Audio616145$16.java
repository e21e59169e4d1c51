package com.lantaro.ib;

/**
 * Hands the fetched metadata for the captured item to the activity; on error it records the
 * stream URL only for codes -3 and -1.
 */
final class Audio616145$16 implements MetadataLoadTask.AudioCallback {
    final Audio616145 activity;
    final AudioItem item;

    Audio616145$16(Audio616145 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult data) {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // only these two failure codes keep the stream URL
        switch (errorCode) {
            case MetadataLoadTask.ERROR_UNPARSABLE:
            case MetadataLoadTask.ERROR_HTTP_STATUS:
                activity.lastBadHtml = streamUri;
                break;
        }
    }
}
