package com.lantaro.ib;

import com.lantaro.ib.MetadataLoadTask.AudioCallback;

final class Audio616147$16 implements AudioCallback
{
	final Audio616147 activity;
	final AudioItem item;

	Audio616147$16(Audio616147 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(DownloadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Codes -3 and -1 store the message as the activity's error text. Code -2 and all other
		// codes are ignored.
		switch(code) {
		case -3:
		case -1:
			this.activity.lastBadHtml = message;
		case -2:
		default:
		}
	}
}
