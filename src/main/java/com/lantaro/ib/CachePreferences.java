/*
 * Reads the two cache switches from the private SharedPreferences file PREFS, reports whether
 * external storage is mounted, and locates the audio_cache folder. Every method but
 * isStorageAvailable goes through getContext, which finds the application by reflection and keeps
 * only the looked-up Method in a volatile field, so each call asks ActivityThread for the current
 * application again.
 */
package com.lantaro.ib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Settings and storage of the offline audio cache. Static, without a Context argument: the
 * callers read it from background tasks and from the cache map. The application context is
 * looked up on use.
 */
public final class CachePreferences {

    private static final String PREFS = "CachePreferences";
    /**
     * Both keys default to true: with nothing ever written, caching and auto-download count as
     * enabled.
     */
    private static final String KEY_CACHING = "caching_enabled";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private static volatile Method currentApplication;

    private CachePreferences() {
    }

    /**
     * Cached items are kept; when false the screens unflag them and reset downloaded ones.
     */
    public static boolean isCachingEnabled() {
        // Read on every call, so a changed setting shows on the next call without any listener.
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CACHING, true);
    }

    /**
     * Queued items may start downloading now.
     */
    public static boolean isAutoDownloadEnabled() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    /**
     * The external storage that holds the cache folder is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder for cached audio on external storage, or in its files dir while external
     * storage is missing.
     */
    static File getDirectory() {
        Context context = getContext();
        // getExternalFilesDir returns null while external storage is unavailable; the fallback
        // under getFilesDir is only named here, not created.
        File dir = context.getExternalFilesDir("audio_cache");
        return dir != null ? dir : new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * The application of this process. No Context reaches the cache classes before the first
     * download (AudioCacheService calls isStorageAvailable and the map's getDirectory with none),
     * so it is asked from the process's ActivityThread; the lookup is kept, not the answer.
     */
    static Context getContext() {
        Context context;
        try {
            Method method = currentApplication;
            // Two threads racing here both look up the same public static method, so the race only
            // repeats the lookup.
            if (method == null)
                currentApplication = method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            context = (Context) method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
        // A null answer is reported the same way as a failed lookup.
        if (context == null)
            throw new IllegalStateException("No application context");
        return context;
    }
}
