package com.lantaro.ib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Theme look-ups of the screens: the toolbar theme's style, its foreground colour for the
 * transport buttons and a muted form of it for the shuffle and repeat indicators.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id the theme attribute references (a style, a colour, ...), 0 if unresolved. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** Colour value of the theme attribute; 0 (transparent) if unresolved. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour state list: its default colour.
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /** A new theme: the context's theme with the style themeResId applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** Primary text colour of the theme: light on a dark toolbar theme, dark on a light one. */
    public static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * activeColor with the alpha of the theme's secondary text colour (secondary text is the
     * primary colour, muted); activeColor itself when the theme has no secondary text colour.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            if (!a.hasValue(0)) {
                return activeColor;
            }
            int secondary = a.getColor(0, activeColor);
            int alpha = Color.alpha(activeColor) * Color.alpha(secondary) / 255;
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            a.recycle();
        }
    }
}
