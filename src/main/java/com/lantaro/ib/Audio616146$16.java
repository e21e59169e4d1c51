/*
 * Passes a metadata load's outcome for one item to the Audio616146 activity: metadata goes to
 * showTrackInfo, while only unparsable or HTTP-status errors store the stream URI in lastBadHtml,
 * and other errors are ignored.
 */
package com.lantaro.ib;

final class Audio616146$16 implements MetadataLoadTask.AudioCallback {
  final Audio616146 activity;
  final AudioItem item;

  Audio616146$16(Audio616146 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String streamUri, int errorCode)
  {
    if ((errorCode == MetadataLoadTask.ERROR_UNPARSABLE) || (errorCode == MetadataLoadTask.ERROR_HTTP_STATUS)) {
      this.activity.lastBadHtml = streamUri;
    }
  }
  
  @Override
  public final void onMetadata(DownloadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
