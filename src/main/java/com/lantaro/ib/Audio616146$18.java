/*
 * Closes the fetching dialog for one item, clears the pending task and item, and opens the track
 * info dialog showing only that item's title and description.
 */
package com.lantaro.ib;

final class Audio616146$18
  implements Runnable
{
  final Audio616146 activity;
  final AudioItem item;

  Audio616146$18(Audio616146 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio616146.DIALOG_FETCHING_TRACK_INFO);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are blanked so values from an earlier track do not show,
    // and every field is set before showDialog reads them.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio616146.DIALOG_TRACK_INFO);
  }
}
