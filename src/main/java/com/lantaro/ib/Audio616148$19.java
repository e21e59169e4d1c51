package com.lantaro.ib;

import android.widget.Toast;

final class Audio616148$19 implements Runnable
{
	final Audio616148 activity;

	Audio616148$19(Audio616148 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Removes the fetching dialog and shows a long toast. No trackInfo fields are changed.
		this.activity.removeDialog(Audio616148.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
