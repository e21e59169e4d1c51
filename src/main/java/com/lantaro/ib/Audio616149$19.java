package com.lantaro.ib;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched.
 */
final class Audio616149$19 implements Runnable {
    final /* synthetic */ Audio616149 this$0;

    Audio616149$19(final Audio616149 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
