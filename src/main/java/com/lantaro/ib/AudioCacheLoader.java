/*
 * Loads a named cache file on the IntentService worker thread, one request at a time, and hands
 * the resulting map to AudioCacheService. The outcome goes out as a local broadcast whose action
 * is BROADCAST plus the result word, with FILENAME echoed so a receiver can match the answer to
 * its request.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name with
 * AudioCacheService before broadcasting LOADED; otherwise FILE_NOT_FOUND, ERROR, or CANCELLED when
 * the service was stopped meanwhile. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.lantaro.ib.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.lantaro.ib.extra.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        if (filename == null || filename.isEmpty()) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                // A map that finished loading after onDestroy is dropped, not registered.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // A CANCELLED broadcast has no MERGE_AND_DELETE extra, so a receiver reading it gets its
        // own default.
        if (!"CANCELLED".equals(result))
            broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
