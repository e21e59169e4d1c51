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
	public final void onError(String streamUri, int code) {
		// Codes -3 and -1 store the stream uri in the activity's lastBadHtml. Code -2 and all
		// other codes are ignored.
		switch(code) {
		case MetadataLoadTask.ERROR_UNPARSABLE:
		case MetadataLoadTask.ERROR_HTTP_STATUS:
			this.activity.lastBadHtml = streamUri;
		case MetadataLoadTask.ERROR_NO_PAGE:
		default:
		}
	}
}
