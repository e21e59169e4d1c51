package com.lantaro.ib;

import com.lantaro.ib.Downloader.AudioCallback;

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
	public final void onDownloadFinished(DownloadResult result) {
		Audio616147.access$3300(this.activity, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Codes -3 and -1 store the message as the activity's error text. Code -2 and all other
		// codes are ignored.
		switch(code) {
		case -3:
		case -1:
			this.activity.errorMessage = message;
		case -2:
		default:
		}
	}
}
