/*
 * Persists an in-memory cache map on a worker thread, one request at a time, and reports back with
 * a local broadcast whose action is BROADCAST plus the result word and which carries FILENAME. The
 * map comes from AudioCacheService's registry rather than from the intent, so what gets written is
 * whatever that name holds when the request runs.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map registered under FILENAME with AudioCacheService to
 * the app-private cache file of that name; broadcasts SAVED, ERROR, or CANCELLED when the service
 * was stopped before the file was written.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Distinct from AudioCacheUpdater.NOTIFICATION_ID, so each of the two foreground services
     * keeps its own notification.
     */
    static final int NOTIFICATION_ID = 0x0ac5;
    private static final String BROADCAST = "com.lantaro.ib.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.lantaro.ib.extra.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // The map has to be registered already, for instance by AudioCacheLoader; a name with no
        // registered map gives ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * The quiet notification of the cache workers, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Service service) {
        // Shared with AudioCacheUpdater; the channel id has to match the channel AudioCacheService
        // creates, or the notification has no channel to post on.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
