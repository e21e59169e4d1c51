package com.lantaro.ib;

final class Audio616143$17 implements DialogCallback {
    final Audio616143 activity;
    final AudioItem item;

    Audio616143$17(Audio616143 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed first. A null trackInfo blanks artist, album and year, but
        // title and description always come from the captured item.
        this.activity.removeDialog(Audio616143.DIALOG_GETTING_TRACK_INFO);
        this.activity.currentTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before the views are refreshed and the info dialog is shown, so the
        // dialog shows the new values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        
        this.activity.showDialog(Audio616143.DIALOG_TRACK_INFO);
    }
}
