/*
 * Dialog callback that closes the progress dialog, clears the activity's pending task and item,
 * fills the activity's info fields from the item and the returned TrackInfo, and opens the info
 * dialog.
 */
package com.lantaro.ib;

final class Audio616147$17 implements DialogCallback
{
	final Audio616147 activity;
	final AudioItem item;

	Audio616147$17(Audio616147 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(Audio616147.DIALOG_PROGRESS);
		this.activity.pendingTask = null; this.activity.pendingItem = null;
		this.activity.infoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, not null, while title
		// and description still come from the item.
		if(info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoYear = info.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}

		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.infoScrollY = 0;
		this.activity.showTrackInfo = true;
		
		this.activity.showDialog(Audio616147.DIALOG_INFO);
	}
}
