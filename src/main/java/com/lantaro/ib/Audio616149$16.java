package com.lantaro.ib;

/**
 * Passes a fetch result to the outer instance; errors only record the uri for some codes.
 */
final class Audio616149$16 implements MetadataLoadTask.AudioCallback {
    final Audio616149 activity;
    final AudioItem item;
    
    Audio616149$16(final Audio616149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
    
    /**
     * Only codes -1 and -3 store the uri on the outer instance. Other codes are ignored and leave
     * any earlier value in place.
     */
    @Override
    public final void onError(final String streamUri, final int code) {
        switch (code) {
            default: {
                return;
            }
            case MetadataLoadTask.ERROR_HTTP_STATUS:
            case MetadataLoadTask.ERROR_UNPARSABLE: {
                this.activity.lastBadHtml = streamUri;
                return;
            }
        }
    }
}
