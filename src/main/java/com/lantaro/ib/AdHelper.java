package com.lantaro.ib;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: no ad network is on the class path and none is served here. The content ad slot
 * (R.id.contentAdLayout) is left empty and GONE, so the screens lay out as if no ad were booked.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the container empty and hides it; the container may be null. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    /** No ad state to resume: may do nothing. */
    public static void resume() {
    }
}
