package com.lantaro.ib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen. onCreate runs the subclass's setContentView() hook and sets up the
 * action bar (the app theme provides it); once the subclass's onCreate has returned, the toolbar
 * colours are handed to onToolbarSwatchReady and a delayed ad load is scheduled.
 * Only private members are added here beyond the hooks: the subclasses declare many private
 * helpers of their own (applyToolbarTheme, getPrefs, showToast, ...), which a wider member here
 * would clash with.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether Up navigation can reach a parent of the activity. Needs no Context, so the
     * screens build it in a static field initializer.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when one of the activity's getParentClassNamesArray() names an activity declared in
         * this app, other than the activity itself. The style ("material") does not change the
         * answer: Up navigation works through the action bar for every style.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** Component of the first declared parent activity, or null. */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(activity, name);
                try {
                    packageManager.getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in the manifest, so not reachable; try the next name.
                }
            }
            return null;
        }
    }

    private final Handler delayedAdHandler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the content view; called by onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the subclass's views (the inflated music controls)
     * exist when the toolbar colours arrive.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 stands for "no colour" in either argument.
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (background == 0) {
            background = -1;
        }
        int foreground = toolbarForeground();
        onToolbarSwatchReady(background, foreground);

        delayedAdHandler.removeCallbacks(delayedAdLoader);
        delayedAdHandler.post(delayedAdLoader);
    }

    @Override
    protected void onDestroy() {
        delayedAdHandler.removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        // AppCompat forwards the title to the action bar.
        setTitle(resId);
    }

    /**
     * Ads may be loaded now; the base class calls it once after onCreate. Subclasses call super,
     * which drops a still pending scheduled call so that the ad is not loaded twice.
     */
    public void onDelayedAdLoad() {
        delayedAdHandler.removeCallbacks(delayedAdLoader);
    }

    /**
     * The toolbar colours: background and foreground, -1 for none. The base class paints the
     * action bar; the screens override it to colour their music controls.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && backgroundColor != -1) {
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
    }

    /**
     * Finishes the options menu the subclass has inflated: icons take the toolbar's foreground
     * colour (the drawables are black placeholders). No caller passes true for the flag, which
     * changes nothing here. Returns true so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int foreground = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Foreground colour of the toolbar theme (R.attr.toolbar_theme), -1 when it has none. */
    private int toolbarForeground() {
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            return -1;
        }
        return ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
    }
}
