package com.lantaro.ib;

final class Audio616148$18 implements Runnable
{
	final Audio616148 activity;
	final AudioItem item;

	Audio616148$18(Audio616148 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as the null-result case in Audio616148$17; removeDialog is called before the
		// fields are set, as there.
		this.activity.removeDialog(Audio616148.DIALOG_FETCHING_TRACK_INFO);
		this.activity.pendingTask = null; this.activity.pendingTrack = null;
		
		this.activity.trackInfoTitle = this.item.title;
		// No track info is available here, so these fields are blanked.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio616148.DIALOG_TRACK_INFO);
	}
}
