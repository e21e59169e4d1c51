package com.lantaro.ib;

/**
 * Passes a fetch result to the outer instance; errors only record the HTML for some codes.
 */
final class Audio616149$16 implements MetadataLoadTask.AudioCallback {
    final /* synthetic */ Audio616149 this$0;
    final /* synthetic */ AudioItem item;
    
    Audio616149$16(final Audio616149 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final DownloadResult mediaData) {
        this.this$0.showTrackInfo(this.item, mediaData);
    }
    
    /**
     * Only codes -1 and -3 store the HTML on the outer instance. Other codes are ignored and leave
     * any earlier value in place.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            default: {
                return;
            }
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
                return;
            }
        }
    }
}
