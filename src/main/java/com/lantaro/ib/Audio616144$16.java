package com.lantaro.ib;

/**
 * Hands the fetched metadata for the captured item to the activity; on error it records the
 * requested stream uri only for ERROR_UNPARSABLE and ERROR_HTTP_STATUS.
 */
final class Audio616144$16 implements MetadataLoadTask.AudioCallback {
    final Audio616144 activity;
    final AudioItem item;

    Audio616144$16(Audio616144 audio616144, AudioItem audioItem) {
        activity = audio616144;
        item = audioItem;
    }

    @Override
    public final void onMetadata(DownloadResult data) {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String streamUri, int responseCode) {
        // only these two failure codes keep the stream uri
        switch (responseCode) {
            case MetadataLoadTask.ERROR_UNPARSABLE:
            case MetadataLoadTask.ERROR_HTTP_STATUS:
                activity.lastBadHtml = streamUri;
                break;
        }
    }
}
