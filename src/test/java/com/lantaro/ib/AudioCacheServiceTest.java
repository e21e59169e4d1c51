/*
 * Exercises the offline audio cache end to end. A local HttpServer answers three fixed paths.
 * Robolectric records every service start, and drain or run hands each one to the matching service
 * by hand. The tests then check item status, the files in the audio_cache folder and the saved
 * maps. setUp runs AsyncTasks inline and binds the service itself, so cache is the same instance
 * the start intents reach. tearDown releases any blocked answer before stopping the server and
 * resets the static registry.
 */
package com.lantaro.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache as the screens use it: start intents to AudioCacheService and calls on the
 * service from its binder. The services the program starts are run here the way Android joins
 * them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.lantaro.ib.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second part of /slow.mp3. It is counted down in the cancel test or else in
     * tearDown, so no server thread waits out its 10-second timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        // Mounted state, so getExternalFilesDir gives the folder that cacheFolder and the
        // downloads use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread; their results still go through the main looper,
        // which drain idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so an answer to /slow.mp3 blocked on release cannot hold back other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        bindCache();
    }

    @After
    public void tearDown() {
        // Released before stop, so an answer still waiting returns at once instead of after 10
        // seconds.
        release.countDown();
        server.stop(0);
        controller.destroy();
        // registerCache is static, so its entries outlive the service instance. Both map file
        // names are reset to null so one test's map does not carry into the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio616147_cache.dat", null);
    }

    /**
     * /song.mp3: 40000 bytes of audio; /slow.mp3: 200000 bytes, the second part only once the
     * test releases it; /page.mp3: an HTML page; anything else 404.
     */
    private void answer(HttpExchange exchange) throws IOException {
        // /page.mp3 sends the same 40000 zero bytes as /song.mp3 and differs only in Content-Type.
        // Its ERROR therefore comes from the type alone.
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.mp3");
        if (!slow && !path.equals("/song.mp3") && !path.equals("/page.mp3")) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = new byte[slow ? 200000 : 40000];
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full length is announced up front, also for /slow.mp3, whose body comes in two
        // parts.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // 50000 of the 200000 bytes of /slow.mp3 are flushed at once so a .part file fills.
            // The remaining 150000 follow only after release.
            int first = slow ? 50000 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (slow && release.await(10, TimeUnit.SECONDS))
                out.write(body, first, body.length - first);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the server thread can see it.
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void bindCache() {
        // Created but never started; the binder is taken from onBind directly. The instance is
        // pulled out of the ServiceBinder's serviceRef, so cache is the object that run later
        // hands the start intents to.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
    }

    /**
     * As Audio616143.onContextItemSelected does it (Download and play, Delete offline file).
     */
    private void startCache(String action, String url, PendingIntent play) {
        // The action is the prefix plus DOWNLOAD or DELETE. The data uri is null, and the url
        // travels in the FROM_URI extra.
        Intent intent = new Intent("com.lantaro.ib.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        // AUTOPLAY is set only together with a PendingIntent; downloadAndPlayFiresItsPendingIntent
        // checks that it fires.
        if (play != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", true);
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        }
        // Robolectric only records the start; nothing runs until drain or run takes it from the
        // queue.
        app.startService(intent);
    }

    /**
     * Runs every service start the program made and delivers the local broadcasts, until no start
     * is left.
     */
    private void drain() {
        // Running a start can queue further starts, e.g. the cache service starting
        // FileDownloader. Idling the looper can queue more as well, so the loop repeats until an
        // idle leaves the queue empty.
        do {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                run(next);
            // Delivers posted work, local broadcasts and AsyncTask results, any of which may start
            // more services.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        // AudioCacheService and FileDownloader reuse one instance each (cache, downloader), so
        // their state persists between starts. The loader, saver and updater get a fresh instance
        // per intent.
        if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            // Cancel goes through onStartCommand while other intents go straight to
            // onHandleIntent. The cancel test needs this, since its download is still inside
            // onHandleIntent on another thread.
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
                downloader.onStartCommand(intent, 0, 2);
            else
                downloader.onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any other component is taken to be AudioCacheUpdater.
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private File cacheFolder() {
        // Each test counts the entries of this folder, so a .part file left behind would show up
        // there.
        return new File(app.getExternalFilesDir("audio_cache").getAbsolutePath());
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCacheFolder() {
        String url = url("/song.mp3");
        startCache("DOWNLOAD", url, null);
        drain();

        CacheItem item = cache.getItem(url);
        File file = new File(cache.getItemPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(cacheFolder(), file.getParentFile());
        assertEquals(40000, file.length());
        // The screens ask for the path with the bare file name (Audio616143.isCachedFileAvailable).
        assertEquals(file.getPath(), cache.getItemPath(item.fileName));
        // Exactly one entry: no .part file is left beside the finished one.
        assertEquals(1, cacheFolder().list().length);

        // Asked again, the kept file is not fetched and the download notification stays gone.
        startCache("DOWNLOAD", url, null);
        drain();
        // READY rather than DOWNLOADED marks the second request as answered from the kept file.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresItsPendingIntent() {
        // With flags 0 the broadcast is only recorded by Robolectric, so the test counts it rather
        // than receiving it.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.lantaro.ib.test.PLAY"), 0);
        startCache("DOWNLOAD", url("/song.mp3"), play);
        drain();

        // Exactly one: the autoplay intent fires once for the one download.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.lantaro.ib.test.PLAY".equals(i.getAction())).count());
    }

    @Test
    public void cancelOfARunningDownloadEndsCancelledWithoutAPartialFile() throws Exception {
        String url = url("/slow.mp3");
        startCache("DOWNLOAD", url, null);
        // The steps run by hand. The first start is the cache service's DOWNLOAD, which queues the
        // FileDownloader start taken next. That download runs on its own thread because /slow.mp3
        // blocks after 50000 bytes.
        run(shadowOf(app).getNextStartedService());
        final Intent download = shadowOf(app).getNextStartedService();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread running = new Thread(() -> downloader.onHandleIntent(download));
        running.start();
        File part = new File(cache.getItemPath(url) + ".part");
        // Polls for up to 500 * 10 ms = 5 s until the .part file has its first bytes, so the
        // cancel meets a download that is under way.
        for (int i = 0; i < 500 && part.length() == 0; i++)
            Thread.sleep(10);
        assertTrue(part.length() > 0);

        // The first drain runs the starts that cancelDownload queued while the download thread is
        // still blocked. release then lets the server finish so the thread can end. The second
        // drain runs whatever the thread queued on its way out.
        cache.cancelDownload(url);
        drain();
        release.countDown();
        running.join(10000);
        drain();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        // Neither a finished file nor the .part file remains.
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() {
        String url = url("/song.mp3");
        startCache("DOWNLOAD", url, null);
        drain();
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        // DELETE goes through the same start path as DOWNLOAD, with only the action changed.
        startCache("DELETE", url, null);
        drain();

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedMapLoadsBackAndAnOldScreenFileIsMergedThenDeleted() throws IOException {
        String kept = "http://127.0.0.1/kept.mp3";
        String queued = "http://127.0.0.1/queued.mp3";
        // kept is never served. It exists only as an entry in the map, which SAVE_CACHE writes to
        // audio_cache.dat.
        cache.setCurrentFile("audio_cache.dat");
        drain();
        cache.setItemFlag(kept, true);
        cache.setItemStatus(kept, CacheItem.Status.DOWNLOADED);
        app.startService(new Intent("com.lantaro.ib.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        drain();
        // A separate map saved under the other screen's file name, holding one QUEUED entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(queued, CacheItem.Status.QUEUED);
        old.save(app, "Audio616147_cache.dat");

        // A new process: the registry is empty and the screen connects again (the cache connection of Audio616147).
        controller.destroy();
        // Reset by hand because the static registry would otherwise still hold the map from before
        // the destroy.
        AudioCacheService.registerCache("audio_cache.dat", null);
        bindCache();
        cache.setCurrentFile("audio_cache.dat");
        // After the merge the entries of both files are in the current map, and the old file is
        // gone.
        cache.mergeAndDelete("Audio616147_cache.dat");
        drain();

        assertTrue(cache.isCached(kept));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(kept).status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(queued).status);
        assertFalse(app.getFileStreamPath("Audio616147_cache.dat").exists());
    }

    @Test
    public void entriesAddedBeforeTheFirstFileIsChosenJoinItsSavedMap() throws IOException {
        String kept = "http://127.0.0.1/kept.mp3";
        String queued = "http://127.0.0.1/queued.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus(kept, CacheItem.Status.DOWNLOADED);
        saved.save(app, "audio_cache.dat");
        // This entry exists before any file is chosen. Choosing audio_cache.dat must add the saved
        // entry without dropping this one.
        cache.setItemStatus(queued, CacheItem.Status.QUEUED);

        cache.setCurrentFile("audio_cache.dat");
        drain();

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(kept).status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(queued).status);
    }

    @Test
    public void downloadFinishedAfterASwitchOfFileIsRecordedInItsOwnFile() throws IOException {
        String url = url("/song.mp3");
        // The download starts while Audio616147_cache.dat is current. Its FileDownloader start is
        // held back until after the switch to audio_cache.dat.
        cache.setCurrentFile("Audio616147_cache.dat");
        drain();
        startCache("DOWNLOAD", url, null);
        run(shadowOf(app).getNextStartedService());
        Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile("audio_cache.dat");
        drain();

        run(download);
        drain();

        // Read from the file rather than the service, to show that the result went into the map
        // that was current when the download began.
        CacheItem item = AudioCacheMap.load(app, "Audio616147_cache.dat").getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(40000, new File(cacheFolder(), item.fileName).length());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() {
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        startCache("DOWNLOAD", page, null);
        // Both downloads are queued before one drain. The text/html answer and the 404 each end in
        // ERROR, and neither leaves a file.
        startCache("DOWNLOAD", missing, null);
        drain();

        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void unknownStoredStatusReadsAsNoneAndAnInterruptedDownloadAsQueued() throws IOException {
        // Two entries written by hand. x.mp3 has its flag true and the status name ARCHIVED, which
        // the test expects to read as NONE. y.mp3 has DOWNLOADING.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("audio_cache.dat", 0))) {
            out.writeInt(1);
            out.writeInt(2);
            out.writeUTF("http://127.0.0.1/x.mp3");
            out.writeUTF("x.mp3");
            out.writeBoolean(true);
            out.writeUTF("ARCHIVED");
            out.writeInt(0);
            out.writeUTF("http://127.0.0.1/y.mp3");
            out.writeUTF("y.mp3");
            out.writeBoolean(false);
            out.writeUTF("DOWNLOADING");
            out.writeInt(0);
        }
        cache.setCurrentFile("audio_cache.dat");
        drain();

        // The unknown name falls back to NONE while the cached flag survives; a download cut off
        // by the end of a process comes back QUEUED.
        assertEquals(CacheItem.Status.NONE, cache.getItem("http://127.0.0.1/x.mp3").status);
        assertTrue(cache.isCached("http://127.0.0.1/x.mp3"));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://127.0.0.1/y.mp3").status);
    }
}
