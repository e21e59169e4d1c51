/*
 * Runnable that removes dialog 3, drops the pending fetch and item, and shows dialog 2 after
 * setting the track info fields from the captured item's title and description, with every other
 * text field empty.
 */
package com.lantaro.ib;

final class Audio616145$18 implements Runnable {
    final Audio616145 activity;
    final AudioItem item;

    Audio616145$18(Audio616145 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
