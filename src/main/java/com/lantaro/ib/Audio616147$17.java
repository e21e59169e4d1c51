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
		this.activity.removeDialog(3);
		Audio616147.access$5300(this.activity);
		this.activity.itemName = this.item.name;
		if(info != null) {
			this.activity.trackTitle = info.title;
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
		} else {
			this.activity.trackTitle = "";
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
		}

		// The comment is cleared in every case.
		this.activity.trackComment = "";
		this.activity.itemPath = this.item.path;
		Audio616147.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		Audio616147.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
