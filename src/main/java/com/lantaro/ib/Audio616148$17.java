/*
 * When track info arrives, closes the fetching dialog, clears the activity's pending task and
 * track, copies the item's title and description and the result's artist, album and year into the
 * activity, then opens the track info dialog.
 */
package com.lantaro.ib;

final class Audio616148$17 implements DialogCallback
{
	final Audio616148 activity;
	final AudioItem item;

	Audio616148$17(Audio616148 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		this.activity.removeDialog(Audio616148.DIALOG_FETCHING_TRACK_INFO);
		this.activity.pendingTask = null; this.activity.pendingTrack = null;
		this.activity.trackInfoTitle = this.item.title;
		if (result != null) {
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		} else {
			// A null result sets artist, album and year to empty strings instead of keeping the
			// previous track's values.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		
		// The fetching dialog is removed first, then the info dialog opens with the fields set above.
		this.activity.showDialog(Audio616148.DIALOG_TRACK_INFO);
	}
}
