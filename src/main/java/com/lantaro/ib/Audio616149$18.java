/*
 * Reaches the same end state as the null-result case of Audio616149$17, as a Runnable: progress
 * dialog removed, pending task cleared, title and description taken from the item, and the other
 * track info fields empty before the dialog is shown.
 */
package com.lantaro.ib;

final class Audio616149$18 implements Runnable {
    final Audio616149 activity;
    final AudioItem item;
    
    Audio616149$18(final Audio616149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio616149.DLG_GETTING_TRACK_INFO);
        this.activity.pendingTask = null; this.activity.itemInfo = null;
        
        this.activity.trackInfoTitle = this.item.title;
        // The description is blanked here and then set from the item below, so it ends up as the
        // item's description.
        this.activity.trackInfoShoutcast = (this.activity.trackInfoDescription = "");
        this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = "");
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio616149.DLG_TRACK_INFO);
    }
}
