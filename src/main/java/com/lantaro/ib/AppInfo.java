package com.lantaro.ib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's identity as the share texts need it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * Key for getDisplayName: the resource id of the app's theme (a resource id, so never -1, the
     * screens' "not read yet" value); 0 when the app declares no theme.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label as the launcher shows it; the key names the theme and does not change it. */
    public static String getDisplayName(Context context, int key) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : context.getPackageName();
    }
}
