package com.lantaro.ib;

final class Audio616143$16
implements MetadataLoadTask.AudioCallback {
    final /* synthetic */ Audio616143 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio616143$16(Audio616143 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onMetadata(DownloadResult download) {
        this.this$0.showTrackInfo(this.val$a, download);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml; any other error is
        // dropped without a trace.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
