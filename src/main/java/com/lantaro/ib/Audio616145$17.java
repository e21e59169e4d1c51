package com.lantaro.ib;

final class Audio616145$17 implements DialogCallback {
    final Audio616145 activity;
    final AudioItem item;

    Audio616145$17(Audio616145 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled. A null
        // info blanks artist, album and year so values from an earlier item are not shown.
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields must be set before this call so the views read the new values. Dialog 2 opens
        // only after that.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
