package com.lantaro.ib;

final class Audio616144$17 implements DialogCallback {
    final Audio616144 activity;
    final AudioItem item;

    Audio616144$17(Audio616144 audio616144, AudioItem audioItem) {
        activity = audio616144;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed and the pending fetch cleared before the fields are filled.
        // A null info blanks artist, album and year so values from an earlier item are not shown.
        activity.removeDialog(Audio616144.METADATA_DIALOG);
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
        // All fields must be set before this call so the views read the new values. The track info
        // dialog opens only after that.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        
        activity.showDialog(Audio616144.TRACK_INFO_DIALOG);
    }
}
