package com.lantaro.ib;

final class Audio616143$16
implements MetadataLoadTask.AudioCallback {
    final Audio616143 activity;
    final AudioItem item;

    Audio616143$16(Audio616143 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult download) {
        this.activity.showTrackInfo(this.item, download);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml; any other error is
        // dropped without a trace.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
