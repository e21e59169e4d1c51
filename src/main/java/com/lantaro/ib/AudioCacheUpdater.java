/*
 * Marks one finished download as present in a cache file from a worker thread, so a download can
 * be recorded while the service works on another file. It changes the map registered under that
 * name if there is one, otherwise loads it from disk or starts empty, then writes the file and
 * reports back by local broadcast. Requests run one at a time in arrival order.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY = url, PATH = file) as DOWNLOADED and
 * kept in the cache file AUDIO_CACHE_FILENAME, which is not the current one of
 * AudioCacheService. Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or
 * CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.lantaro.ib.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final int NOTIFICATION_ID = 0x0ac6;
    private static final String BROADCAST = "com.lantaro.ib.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.lantaro.ib.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        String result = "ERROR";
        // The action and all three extras must be present and non-empty, otherwise the result
        // stays ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            try {
                // The registered map comes first, so its status listener hears the change and its
                // users see it; otherwise the file is read, and a missing file starts an empty
                // map.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the bare name is kept, since the folder part of PATH is dropped and getPath
                // rebuilds it from getDirectory(); a different file the entry had before is
                // deleted.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When stopped, a registered map keeps the change in memory but it is not written,
                // while a freshly loaded map is simply dropped.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    map.save(this, filename);
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY may be null in an ERROR broadcast.
        broadcast.putExtra(EXTRA + "KEY", key);
        // Only SAVED carries PATH and the autoplay extras.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlayIntent != null)
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
