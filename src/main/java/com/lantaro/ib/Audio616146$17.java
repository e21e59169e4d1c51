package com.lantaro.ib;

final class Audio616146$17 implements DialogCallback {
  final Audio616146 activity;
  final AudioItem item;

  Audio616146$17(Audio616146 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // removeDialog discards the fetching dialog instead of only hiding it, so it is rebuilt on the
    // next show.
    this.activity.removeDialog(Audio616146.DIALOG_FETCHING_TRACK_INFO);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // All fields are set before showDialog(DIALOG_TRACK_INFO) so the dialog reads the new values.
    this.activity.showingTrackInfo = true;
    
    this.activity.showDialog(Audio616146.DIALOG_TRACK_INFO);
  }
}
