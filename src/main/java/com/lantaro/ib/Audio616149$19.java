/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched;
 * the track info fields stay unchanged.
 */
package com.lantaro.ib;

import android.widget.Toast;

final class Audio616149$19 implements Runnable {
    final Audio616149 activity;

    Audio616149$19(final Audio616149 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio616149.DLG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
