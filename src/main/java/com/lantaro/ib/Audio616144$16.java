package com.lantaro.ib;

/**
 * Hands the fetched metadata for the captured item to the activity; on error it records the
 * returned page only for codes -3 and -1.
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
    public final void onError(String html, int responseCode) {
        // only these two failure codes keep the returned page
        switch (responseCode) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
