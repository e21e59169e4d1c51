package com.lantaro.ib;

import android.widget.Toast;

final class Audio616144$19 implements Runnable {
    final Audio616144 activity;

    Audio616144$19(Audio616144 audio616144) {
        activity = audio616144;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast (length 1) saying track info could not be
        // fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
