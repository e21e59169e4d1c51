/*
 * Passes loaded metadata with its item to the activity's showTrackInfo; on error it records the
 * stream URI in lastBadHtml only for unparsable or HTTP-status errors, ignoring other codes.
 */
package com.lantaro.ib;

final class Audio616148$16 implements MetadataLoadTask.AudioCallback
{
	final Audio616148 activity;
	final AudioItem item;

	Audio616148$16(Audio616148 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(DownloadResult result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String streamUri, int errorCode)
	{
		if (errorCode == MetadataLoadTask.ERROR_UNPARSABLE || errorCode == MetadataLoadTask.ERROR_HTTP_STATUS) this.activity.lastBadHtml = streamUri;
	}
}
