package com.lantaro.ib;

/**
 * Callback for one item's metadata load. It keeps the item so the result is shown against that
 * item.
 */
final class Audio616150$16 implements MetadataLoadTask.AudioCallback {
    final Audio616150 owner;
    final AudioItem item;

    Audio616150$16(Audio616150 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult dlr) {
        this.owner.showTrackInfo(this.item, dlr);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. Every other code is dropped with
        // no visible change.
        switch (errorCode) {
            case MetadataLoadTask.ERROR_UNPARSABLE:
            case MetadataLoadTask.ERROR_HTTP_STATUS:
                this.owner.lastBadHtml = streamUri;
                return;
            default:
                return;
        }
    }
}
