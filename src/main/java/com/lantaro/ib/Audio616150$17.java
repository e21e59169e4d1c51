/*
 * Once track info arrives, closes the progress dialog, clears the owner's pending metadata request
 * and fills the owner's track-info fields before opening the track-info dialog.
 */
package com.lantaro.ib;

final class Audio616150$17 implements DialogCallback {
    final Audio616150 owner;
    final AudioItem item;

    Audio616150$17(Audio616150 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio616150.DIALOG_PROGRESS);
        this.owner.metadataTask = null; this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings; the title and description
        // always come from the item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        
        this.owner.showDialog(Audio616150.DIALOG_TRACK_INFO);
    }
}
