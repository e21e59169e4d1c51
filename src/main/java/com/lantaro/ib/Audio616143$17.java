package com.lantaro.ib;

final class Audio616143$17 implements DialogCallback {
    final Audio616143 this$0;
    final AudioItem val$a;

    Audio616143$17(Audio616143 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. A null trackInfo blanks artist, album and year, but title and
        // description always come from the captured item.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null; this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // All fields are set before the views are refreshed and dialog 2 is shown, so the dialog
        // shows the new values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        
        this.this$0.showDialog(2);
    }
}
