/*
 * Keeps one in-memory audio cache map for the currently selected cache file and runs downloads,
 * loads and saves through separate helper services started by intent. Results come back as local
 * broadcasts to four inner receivers, which update the map and the bookkeeping fields and send
 * this service's own AudioCache broadcasts. The map that is in use is held in cache, and
 * currentFile holds its name. savingFile and loadingFile stop a second helper starting for a name
 * already in flight, and changedAt against savedAt decides whether a save is due. pendingDownloads
 * and activeDownloads decide when the foreground download notification can be dropped. onCreate
 * must run before any broadcast, because every send and receive goes through the
 * LocalBroadcastManager it obtains.
 */
package com.lantaro.ib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either bound, through the ServiceBinder from onBind, or by action intents
 * handled in onStartCommand. Both paths act on the same map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * It never stays negative: every site that lowers it clamps values at or below zero back to
     * zero.
     */
    private int activeDownloads = 0;
    /**
     * Created once by getNotificationBuilder and then reused, so progress updates rewrite the same
     * notification and do not build a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs this service queued or saw start downloading. The field is null rather than empty:
     * every removal site sets it to null when the last URL goes, and addPendingDownload recreates
     * it.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty value means no cache file has been chosen yet; setCurrentFile then carries the
     * existing entries into the first file chosen.
     */
    private String currentFile = "";
    /**
     * Set by startSaver and compared by AudioCacheSaverReceiver, which ignores saver broadcasts
     * for any other name. It is reset to empty in onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * Set by startLoader and compared by AudioCacheLoaderReceiver, which ignores plain load
     * results for any other name.
     */
    private String loadingFile;
    /**
     * A name waiting to be loaded once the running save ends. Every saver outcome starts its
     * loader, and startLoader clears it when it loads that name directly.
     */
    private String pendingFile = "";
    /**
     * Stamped by statusListener and by loads or merges that change the map. For example, a change
     * at 1000 and a save started at 1500 and confirmed leave savedAt 1500, so the map is clean; a
     * further change at 1700 leaves it dirty.
     */
    private long changedAt;
    /**
     * Takes the value of saveStartedAt only when the saver confirms SAVED, so a cancelled or
     * failed save leaves the map dirty.
     */
    private long savedAt;
    /**
     * Time the running save of savingFile was started; it becomes savedAt once confirmed.
     */
    private long saveStartedAt;

    /**
     * All four receivers are created and registered in onCreate only while null, then unregistered
     * and set back to null in onDestroy. This keeps each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Shared registry of cache maps, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores cache under filename, or removes the entry when cache is null. Null or empty names
     * are ignored. The registry is static, so a map can be found by its name alone, which is all
     * the saver and loader intents carry.
     */
    public static void registerCache(String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        // The registry is created on the first registration. getCache treats a missing registry as
        // an empty one.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name is unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;

        // Reads the static field once, so the null check and the lookup see the same map.
        final Map<String, AudioCacheMap> cm = cacheMaps;
        if (cm == null)
            return null;

        return cm.get(filename);
    }

    /**
     * Optional. When set, it receives each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Obtained in onCreate. Every broadcast helper and receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Saves the map under currentFile, but only when isDirty reports unsaved changes. It runs from
     * onDestroy and whenever the download counter reaches zero. startSaver ignores the call when
     * currentFile is empty.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    // Remembers that a cache file is gone so it is not merged again
    private static void markNotFound(final Context context, final String filename) {
        // Null or empty names are ignored, so no flag is written under the bare prefix.
        if (filename != null && filename.length() > 0) {
            // The flag is stored under "notfound_" plus the cache file name.
            final SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }
    /**
     * Starts the saver only for a non-empty name and a non-null map, and not again for a name
     * already being saved. The map is registered before the intent goes out, so the saver can look
     * it up by the name in the intent. ContextCompat starts it with startForegroundService on
     * Android O and later, and with startService on older releases.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra("com.lantaro.ib.extra.FILENAME", filename);

            // Both fields are set before the saver starts. Changes stamped after saveStartedAt
            // therefore still count as unsaved once this save is confirmed.
            savingFile = filename;
            saveStartedAt = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Does nothing for a null or empty name, or for the name already in loadingFile. The loaded
     * data comes back through the loader's LOADED broadcast, not through this call.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.lantaro.ib.extra.FILENAME", filename);

            loadingFile = filename;
            startService(intent);

            // Loading the pending name directly fulfils the deferred request, so it is cleared
            // here and the saver receiver does not start it a second time.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }
    /**
     * Makes the map registered under filename the current one; if none is registered, it makes a
     * new empty map, registers it and starts its loader. With put, the entries of the map in use
     * are merged into the map that takes over. For example, with currentFile empty and one entry
     * held, switching to "x" with put creates a map for "x" holding that entry and starts loading
     * "x".
     */
    private void switchCache(final String filename, final boolean put) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(deleteListener);
            // With put, the entries of the outgoing map carry over into the new one.
            if (put)
                this.cache.merge(previous);
            this.cache.statusListener = statusListener;

            registerCache(filename, this.cache);

            startLoader(filename);
        } else {
            // A registered map may have been built elsewhere, so both listeners are attached
            // again. Its status changes then stamp changedAt and are broadcast like those of any
            // other map.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // Merging a map into itself is skipped, as is merging when there is no current map.
            if (put && this.cache != null && cache != this.cache)
                cache.merge(this.cache);

            this.cache = cache;
        }

        // currentFile is set only after the map is in place, so code that compares names against
        // currentFile sees the name and the map change together.
        currentFile = filename;
    }
    /**
     * True while the newest status change or merge is later than the start of the last confirmed
     * save.
     */
    private boolean isDirty() {
        return changedAt > savedAt;
    }
    /**
     * The "audio_cache" channel it names is created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps the repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }
    /**
     * Whatever name is passed, the map saved is the one currently in use, and it is registered
     * under that name before the save starts.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cache);
    }
    /**
     * The set ignores a URL that is already in it, so adding the same URL twice leaves it stored
     * once.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(key);
    }
    /**
     * Null-safe: a null key, or an empty set held as null, gives false.
     */
    final boolean isPendingDownload(final String key) {
        return ((pendingDownloads != null) && key != null && pendingDownloads.contains(key));
    }
    /**
     * Like every helper below, this sends a local broadcast inside the app, with CATEGORY_DEFAULT,
     * through the manager obtained in onCreate.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(final String url, final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
        intent.putExtra("com.lantaro.ib.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String url, final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
        intent.putExtra("com.lantaro.ib.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends a generic error: the FILE extra is empty and there is no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same ERROR action as broadcastError, but puts the URL in FILE and the
     * human-readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String url, final String msg) {
        Intent intent = new Intent();
        intent.setAction("com.lantaro.ib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantaro.ib.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.lantaro.ib.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service creates or adopts. It turns each delete result into a
     * DELETED broadcast or an error broadcast naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(final String url, final String path, final boolean res) {
            if (res)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed. onCreate keeps it unless it is null or the
     * shared EMPTY map, and onDestroy sets it to null, which is why the public methods check it
     * for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    @Override
    public final void setProgress(final String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }
    @Override
    public final boolean queueDownload(final String url, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // A repeat request for a URL already in flight is treated as success and starts nothing
        // new.
        if (isPendingDownload(url))
            return true;

        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite && cache.isCached(url)) {
                String fileName = cache.getPath(url);

                // The cached flag alone is not enough: if the file is gone from disk, the code
                // falls through and downloads it again.
                if (new File(fileName).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.lantaro.ib.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
                    intent.putExtra("com.lantaro.ib.extra.TO_PATH", fileName);
                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }
            if (com.lantaro.ib.CachePreferences.isStorageAvailable()) {
                // The shared builder may still hold the last download's file name in its text, so
                // the text is cleared before the notification is posted.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted only for a download that is queued. It is lowered only by terminal
                // broadcasts for pending urls, and at zero the cache is saved and the
                // notification removed.
                activeDownloads++;
                // Moves this service to the foreground for as long as downloads run. The progress
                // handler updates the notification under the same id.
                startForeground(R.id.audio_download_notification, notification);
                // Setting the status fires statusListener, which stamps changedAt and broadcasts
                // STATUS_CHANGE.
                cache.setStatus(url, CacheItem.Status.QUEUED);
                File path = new File(cache.getDirectory());
                // mkdirs gives false when the directory already exists; the result is not needed,
                // because the downloader writes to the path below either way.
                path.mkdirs();

                // The file name is stored before the intent is built, so getPath(url) below
                // returns the full target path.
                String filename = cache.makeFilename(url);
                cache.setFilename(url, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
                intent.putExtra("com.lantaro.ib.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.lantaro.ib.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts
                // and compares it with currentFile. That comparison is how it tells whether a
                // result belongs to the map in use.
                intent.putExtra("com.lantaro.ib.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lantaro.ib.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", autoPlayIntent);

                intent.putExtra("com.lantaro.ib.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lantaro.ib.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // The URL is recorded only after the service start, so the pending check at the
                // top of this method now catches repeat calls for it.
                addPendingDownload(url);

                return true;
            }
        }

        return false;
    }
    @Override
    public final boolean downloadFile(final String from) {
        return queueDownload(from, false, false, null);
    }
    @Override
    public final void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.Status status = cache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.lantaro.ib.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
                intent.putExtra("com.lantaro.ib.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantaro.ib.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    @Override
    public final boolean deleteItem(final String url) {
        if (cache == null || url == null || url.length() <= 0 || !com.lantaro.ib.CachePreferences.isStorageAvailable())
            return false;

        if (cache.isCached(url)) {
            final String filename = cache.getPath(url);
            if (filename != null && filename.length() > 0) {
                if (new File(filename).exists()) {
                    // The cached flag and status are reset only on a successful delete; a failure
                    // leaves the item marked cached and broadcasts an error naming the path.
                    com.lantaro.ib.FileDeleter deleter = new com.lantaro.ib.FileDeleter(new com.lantaro.ib.FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(final boolean res) {
                            if (res) {
                                cache.setCached(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filename);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleter.execute(filename);

                    return true;
                }
                // The file is already gone, so the entry is reset to not cached and READY at once,
                // with no broadcast.
                cache.setCached(url, false);
                cache.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }
    @Override
    public final CacheItem getItem(final String url) {
        if (cache != null)
            return cache.getItem(url);

        return CacheItem.empty();
    }
    @Override
    public final boolean hasItem(final String url) {
        if (cache != null)
            return cache.hasItem(url);
        return false;
    }
    @Override
    public final boolean isCached(final String url) {
        if (cache != null)
            return cache.isCached(url);
        return false;
    }
    @Override
    public final String getItemPath(final String url) {
        // Gives an empty string, not null, when no map is held.
        if (cache != null)
            return cache.getPath(url);
        return "";
    }
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Reads the not-found flag that markNotFound writes under the same preferences file
            // and key prefix.
            final boolean notFound = (filename.length() > 0) && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE) != null && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lantaro.ib.extra.FILENAME", filename);
                intent.putExtra("com.lantaro.ib.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    @Override
    public final void setItemFlag(final String url, final boolean flag) {
        // Sets only the cached flag; the status is left as it was.
        if (cache != null)
            cache.setCached(url, flag);
    }
    @Override
    public final void setItemStatus(final String url, final CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(url, status);
    }
    /**
     * Attached to each map in use. Every status change stamps changedAt, broadcasts STATUS_CHANGE
     * with the status enum's name and the URL, then forwards the change to listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String url, final CacheItem.Status status) {
            changedAt = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lantaro.ib.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lantaro.ib.extra.STATUS", status.name());
            intent.putExtra("com.lantaro.ib.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };
    @Override
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    // Registering under the old name before saving means that, after switchCache
                    // replaces cache, the old map can still be found under its name while it is
                    // saved.
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                }
                else {
                    switchCache(filename, true);

                    return;
                }
            }

            switchCache(filename, false);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive a binder wrapping this instance and call the AudioCacheApi methods on it
        // directly.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        // The broadcast manager is obtained first, because everything registered and sent
        // afterwards goes through it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration, to suit a
        // silent progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is replaced with a map of its own before the listener is attached,
        // so the listener is never set on that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Registers for all five downloader outcomes, which FileDownloaderReceiver tells apart by
        // action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantaro.ib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantaro.ib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantaro.ib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantaro.ib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantaro.ib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantaro.ib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty savingFile means no earlier name can make startSaver
                // refuse a save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantaro.ib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantaro.ib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantaro.ib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, an empty loadingFile lets the first startLoader call for any name go
                // through.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantaro.ib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantaro.ib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // Listeners are detached so the map, which may still be registered and in use by the
        // saver, no longer calls back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lantaro.ib.AudioCache.action.START")) {
        } else if (action.equals("com.lantaro.ib.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
            // For example, an intent with no FILENAME while currentFile is "books" saves "books".
            // If both are empty, startSaver ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.lantaro.ib.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save starts even when nothing changed, unless a save of
            // that name is already running.
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        } else if (action.equals("com.lantaro.ib.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            startLoader(filename);
        } else if (action.equals("com.lantaro.ib.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lantaro.ib.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantaro.ib.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantaro.ib.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT");

            queueDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lantaro.ib.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.lantaro.ib.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when a client binds again
        // after all had unbound.
        return true;
    }

    /**
     * An event is handled only when it is tagged with currentFile or its URL is already in the map
     * in use. The download counter is lowered only for the current file or for pending URLs, so a
     * download this service never counted does not lower it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lantaro.ib.extra.AUDIO_CACHE_FILENAME");
            // A broadcast with no cache name tag is never treated as belonging to the current
            // file.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.lantaro.ib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Marking the URL pending makes queueDownload refuse a second download for it.
                    // The event is then rebroadcast as an AudioCache DOWNLOADING broadcast.
                    if (isCurrentFile || cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.lantaro.ib.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lantaro.ib.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lantaro.ib.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.lantaro.ib.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }

                }
            }
            if ("com.lantaro.ib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.lantaro.ib.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners that react
                        // to DOWNLOADED already see the item as cached.
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // A download of another named cache file is announced once, when the
                        // updater below has recorded it.
                        boolean viaUpdater = !isCurrentFile && filename != null && !filename.isEmpty();
                        boolean autoPlay = intent.getBooleanExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                        // The autoplay intent is fired here only when the updater is not involved;
                        // otherwise AudioCacheUpdaterReceiver fires it. A CanceledException only
                        // means the target has been cancelled, so it is ignored.
                        if (autoPlay && !viaUpdater) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // This must be computed before the URL is removed below, or
                        // isPendingDownload would always be false at this point.
                        boolean deregister = isCurrentFile || isPendingDownload(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (!viaUpdater)
                            broadcastDownloaded(url, path);

                        // Reaching zero saves any unsaved changes and removes the download
                        // notification together with the foreground state.
                        if (deregister) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by AudioCacheUpdater
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.lantaro.ib.extra.TO_PATH");
                        // The updater needs the cache file name, the URL and the path, so it is
                        // not started if any of them is missing.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lantaro.ib.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Every extra is copied, so the autoplay flag and intent travel with
                            // the request; the explicit extras below then set the key and path
                            // under the updater's own names.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.lantaro.ib.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lantaro.ib.extra.KEY", url);
                            updaterIntent.putExtra("com.lantaro.ib.extra.PATH", filePath);
                            // Started as a foreground service, the same way as the saver, through
                            // ContextCompat.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lantaro.ib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        long progress = intent.getLongExtra("com.lantaro.ib.extra.PROGRESS_BYTES", 0l);
                        long total = intent.getLongExtra("com.lantaro.ib.extra.TOTAL_BYTES", 0l);

                        String filePath = intent.getStringExtra("com.lantaro.ib.extra.TO_PATH");
                        // Only the last path segment is shown, with '/' tried before '\\'. For
                        // example, "/data/cache/a1.mp3" gives "a1.mp3", and "a1.mp3" has no
                        // separator, so it is used whole.
                        String fileName = "";
                        if (filePath != null) {
                            int s = filePath.lastIndexOf('/');
                            if (s < 0)
                                s = filePath.lastIndexOf('\\');
                            if (s >= 0)
                                fileName = filePath.substring(s + 1);
                            else
                                fileName = filePath;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Reposts under the id used by startForeground, which updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lantaro.ib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        // The status is set for any matching URL, but the counters move only for
                        // the current file or a pending URL.
                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        if (isCurrentFile || isPendingDownload(url)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lantaro.ib.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        // A non-empty message is rebroadcast as the error's FILE extra; with no
                        // message, the generic error with an empty FILE is sent instead.
                        String msg = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lantaro.ib.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lantaro.ib.extra.FILE", msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same bookkeeping as a cancel: remove the URL from the pending set and
                        // lower the counter, saving and leaving the foreground at zero.
                        if (isCurrentFile || isPendingDownload(url)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Broadcasts for any name other than savingFile are stale and are ignored. All three outcomes
     * clear savingFile and then start the loader for pendingFile, so a load deferred behind a save
     * runs whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.lantaro.ib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save advances savedAt, and it uses the save's start time,
                    // so changes made while it ran stay dirty.
                    savedAt = saveStartedAt;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lantaro.ib.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lantaro.ib.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        // startLoader has already cleared pendingFile when the names match;
                        // clearing it again covers the case where the loader was already busy with
                        // that name.
                        pendingFile = "";
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves savedAt unchanged, so the map stays dirty and the
                    // next eligible save writes it.
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * A plain LOADED for currentFile merges the current entries into the loaded map and adopts it.
     * A LOADED for an older loadingFile is only cleared, because the user has since moved to
     * another file. LOADED with MERGE_AND_DELETE folds another file into the map in use and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.lantaro.ib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.lantaro.ib.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The current file is never merged into itself or deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;

                                    // The current entries are merged into the loaded map, which
                                    // then becomes the map in use. It is registered under
                                    // currentFile so saves by that name find it.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                        cache.merge(AudioCacheService.this.cache);

                                    AudioCacheService.this.cache = cache;

                                    registerCache(currentFile, AudioCacheService.this.cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the file to delete is looked up.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the file is flagged as not
                                    // found below either way, so it is not merged again.
                                    com.lantaro.ib.FileDeleter deleter = new com.lantaro.ib.FileDeleter(new com.lantaro.ib.FileDeleter.DeleteResultListener() {
                                        @Override
                                        public final void onResult(final boolean res) {
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    // The old name's registry entry is dropped, so getCache no
                                    // longer hands out the adopted map under that name.
                                    Map<String, AudioCacheMap> cm = cacheMaps;
                                    if (cm != null)
                                        cm.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping changedAt makes isDirty true, so the next save writes the
                            // merged entries under currentFile.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The loader's map is registered under this name, so switchCache adopts it
                        // and merges in the entries gathered while loading.
                        switchCache(filename, true);

                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after the switch, so a repeat startLoader
                        // for this name cannot slip in while the map is being adopted.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.lantaro.ib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.lantaro.ib.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only flagged, so mergeAndDelete does not
                // ask for it again; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lantaro.ib.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.lantaro.ib.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are silent; a plain load error is reported only for
                // the name being loaded.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles the results of recording downloads that belong to other cache files. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED in every case, while all three outcomes lower the
     * download counter only for pending URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.lantaro.ib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.lantaro.ib.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.lantaro.ib.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Pending URLs were counted when queued or when seen downloading, so their
                    // completion also lowers the counter. Other URLs get only the DOWNLOADED
                    // broadcast.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(url, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled or failed update sends no broadcast; it only releases the
                    // counter for a pending URL.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantaro.ib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lantaro.ib.extra.KEY");
                if (url != null && url.length() > 0) {
                    // As with a cancel, a failed update only releases the counter for a pending
                    // URL, saving and leaving the foreground at zero.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
