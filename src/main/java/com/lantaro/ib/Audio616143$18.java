package com.lantaro.ib;

final class Audio616143$18 implements Runnable {
    final Audio616143 activity;
    final AudioItem item;

    Audio616143$18(Audio616143 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Leaves the same state as a null result in the dialog callback: title and description
        // from the item and every other field blank, then the info dialog is shown.
        this.activity.removeDialog(Audio616143.DIALOG_GETTING_TRACK_INFO);
        this.activity.currentTask = null; this.activity.pendingItem = null;
        
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio616143.DIALOG_TRACK_INFO);
    }
}
