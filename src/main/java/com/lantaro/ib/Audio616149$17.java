/*
 * Handles a track info lookup result: it removes the progress dialog, clears the pending task and
 * item info, fills the outer instance's track info fields, then shows the track info dialog.
 */
package com.lantaro.ib;

/**
 * Fills the outer instance's track info fields from a lookup result, then shows the track info dialog.
 */
final class Audio616149$17 implements DialogCallback {
    final Audio616149 activity;
    final AudioItem item;
    
    Audio616149$17(final Audio616149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audio616149.DLG_GETTING_TRACK_INFO);
        this.activity.pendingTask = null; this.activity.itemInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings. The title, the
        // description, an empty shoutcast field and scroll position 0 are set in both cases.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        
        this.activity.showDialog(Audio616149.DLG_TRACK_INFO);
    }
}
