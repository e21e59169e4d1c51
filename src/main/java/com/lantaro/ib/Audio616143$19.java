package com.lantaro.ib;

import android.widget.Toast;

final class Audio616143$19 implements Runnable {
    final Audio616143 activity;

    Audio616143$19(Audio616143 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast; the track info fields stay as they were.
        this.activity.removeDialog(Audio616143.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
