package com.lantaro.ib;

import android.widget.Toast;

final class Audio616145$19 implements Runnable {
    final Audio616145 activity;

    Audio616145$19(Audio616145 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast saying track info could not be
        // fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
