/*
 * Closes the progress dialog and tells the user, in a long toast, that track info could not be
 * fetched.
 */
package com.lantaro.ib;

import android.widget.Toast;

final class Audio616150$19 implements Runnable {
    final Audio616150 owner;

    Audio616150$19(Audio616150 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio616150.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
