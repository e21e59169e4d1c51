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
    public final void onError(String streamUri, int status) {
        // Only ERROR_UNPARSABLE and ERROR_HTTP_STATUS keep the stream uri in lastBadHtml; any
        // other error is dropped without a trace.
        if (status == MetadataLoadTask.ERROR_UNPARSABLE || status == MetadataLoadTask.ERROR_HTTP_STATUS) {
            this.activity.lastBadHtml = streamUri;
        }
    }
}
