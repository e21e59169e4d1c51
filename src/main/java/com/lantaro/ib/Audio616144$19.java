package com.lantaro.ib;

import android.widget.Toast;

final class Audio616144$19 implements Runnable {
    final Audio616144 activity;

    Audio616144$19(Audio616144 audio616144) {
        activity = audio616144;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast saying track info could not be
        // fetched.
        activity.removeDialog(Audio616144.METADATA_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
