/*
 * Runnable that ends a pending lookup without track data: it closes the progress dialog, clears
 * the pending task and item, and opens the info dialog showing only the item's title and
 * description.
 */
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
		this.activity.removeDialog(Audio616147.DIALOG_PROGRESS);
		this.activity.pendingTask = null; this.activity.pendingItem = null;
		
		this.activity.infoTitle = this.item.title;
		// Empty strings stand in for lookup results.
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.infoScrollY = 0;
		this.activity.showTrackInfo = true;
		this.activity.showDialog(Audio616147.DIALOG_INFO);
	}
}
