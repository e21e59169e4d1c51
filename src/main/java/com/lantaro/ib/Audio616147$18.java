package com.lantaro.ib;

final class Audio616147$18 implements Runnable
{
	final Audio616147 activity;
	final AudioItem item;

	Audio616147$18(Audio616147 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio616147.access$5300(this.activity);
		Audio616147.access$5500(this.activity);
		this.activity.itemName = this.item.name;
		this.activity.trackTitle = "";
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackComment = "";
		this.activity.itemPath = this.item.path;
		Audio616147.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
