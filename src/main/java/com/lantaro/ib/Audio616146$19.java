package com.lantaro.ib;

import android.widget.Toast;

final class Audio616146$19
  implements Runnable
{
  final Audio616146 activity;

  Audio616146$19(Audio616146 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio616146.DIALOG_FETCHING_TRACK_INFO);
    // The fetching dialog is removed first so it does not stay on screen behind the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
