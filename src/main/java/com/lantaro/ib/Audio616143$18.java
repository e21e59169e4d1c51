package com.lantaro.ib;

final class Audio616143$18 implements Runnable {
    final Audio616143 this$0;
    final AudioItem val$a;

    Audio616143$18(Audio616143 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // Leaves the same state as a null result in the dialog callback: title and description
        // from the item and every other field blank, then dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null; this.this$0.pendingItem = null;
        
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
