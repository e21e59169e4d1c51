/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.lantaro.ib;

import android.widget.Toast;

final class Audio616147$19 implements Runnable
{
	final Audio616147 activity;

	Audio616147$19(Audio616147 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio616147.DIALOG_PROGRESS);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
