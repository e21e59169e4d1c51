/*
 * Closes the progress dialog and shows the track-info dialog with only the item's title and
 * description, every other field blank and the scroll reset to the top.
 */
package com.lantaro.ib;

final class Audio616150$18 implements Runnable {
    final Audio616150 owner;
    final AudioItem item;

    Audio616150$18(Audio616150 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio616150.DIALOG_PROGRESS);
        // Clearing the task and item marks the metadata request as finished.
        this.owner.metadataTask = null; this.owner.gettingTrackInfoItem = null;
        
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio616150.DIALOG_TRACK_INFO);
    }
}
