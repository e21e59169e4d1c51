/*
 * Runnable that closes the metadata progress dialog, drops the pending fetch and item, and opens
 * the track info dialog for the captured item with just its title and description filled and the
 * other text fields blanked.
 */
package com.lantaro.ib;

final class Audio616144$18 implements Runnable {
    final Audio616144 activity;
    final AudioItem item;

    Audio616144$18(Audio616144 audio616144, AudioItem audioItem) {
        activity = audio616144;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio616144.METADATA_DIALOG);
        activity.pendingTask = null; activity.pendingItem = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at the top for the new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio616144.TRACK_INFO_DIALOG);
    }
}
