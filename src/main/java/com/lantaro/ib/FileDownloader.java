/*
 * Runs cache downloads on IntentService's single worker thread, one intent at a time.
 * onStartCommand records CANCEL times in cancelledAt on the main thread; onHandleIntent validates
 * a request, checks it against that map, announces it, and lets download fetch the body through
 * open into a .part file beside TO_PATH, which is renamed into place only after a complete,
 * uncancelled read. Every outcome leaves as a local broadcast made by broadcast and sent by send,
 * so only receivers in this process see it.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request per start intent, in the order started. Each
 * request broadcasts DOWNLOADING, PROGRESS (at most twice a second) and then exactly one of
 * DOWNLOADED, CANCELLED or ERROR, each with the request's AUDIO_CACHE_FILENAME. The action CANCEL
 * stops the running download of its url and drops the queued ones started before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.lantaro.ib.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the event, e.g. ...broadcast.DOWNLOADED; extra keys
     * likewise all start with EXTRA.
     */
    private static final String BROADCAST = "com.lantaro.ib.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lantaro.ib.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Applies to the connect and to each read of every hop; a stalled read throws
     * SocketTimeoutException, an IOException, which ends the request with ERROR.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Latest cancel time per url; a request with a TIMESTAMP not after it is cancelled.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, so it reaches the download that is running;
     * it still passes through the queue so that the service stops when the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without TIMESTAMP uses now, so it covers every request for that url stamped
            // up to this moment: requests stamped 1000 and 1400 are cancelled by a cancel at 1500,
            // one stamped 2000 is not.
            long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            if (url != null) {
                Long previous = cancelledAt.get(url);
                // Keeping the larger time means a late-arriving older cancel never narrows a newer
                // one; only the main thread writes the map, so this read-then-write has no
                // competing writer.
                cancelledAt.put(url, previous != null ? Math.max(previous, time) : time);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String cacheFile = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // A request without TIMESTAMP gets 0, which any recorded cancel for its url covers.
        long time = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (url == null || url.isEmpty() || toPath == null || toPath.isEmpty()) {
            Intent error = broadcast("ERROR", url, cacheFile);
            error.putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download: url or path missing");
            send(error);
            return;
        }
        // A request queued behind a cancel is dropped here without opening a connection.
        if (isCancelled(url, time)) {
            send(broadcast("CANCELLED", url, cacheFile));
            return;
        }

        Intent downloading = broadcast("DOWNLOADING", url, cacheFile);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);

        File target = new File(toPath);
        // The partial file sits next to the target, so TO_PATH never holds a half-written
        // download.
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        try {
            if (download(intent, url, toPath, cacheFile, time, temp)) {
                // Deleting first leaves renameTo a free target; if either step fails, the catch
                // below removes the .part file and sends ERROR.
                if (target.exists() && !target.delete())
                    throw new IOException("Unable to replace " + toPath);
                if (!temp.renameTo(target))
                    throw new IOException("Unable to move the download to " + toPath);

                Intent downloaded = broadcast("DOWNLOADED", url, cacheFile);
                downloaded.putExtra(EXTRA + "TO_PATH", toPath);
                // AUTOPLAY and AUTOPLAY_INTENT are copied from the request untouched; this service
                // never acts on them.
                downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoPlayIntent != null)
                    downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
                send(downloaded);
            } else {
                temp.delete();
                send(broadcast("CANCELLED", url, cacheFile));
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including HTTP errors, too many redirects and rename problems, removes
            // the partial file and reports the exception's message along with the url.
            temp.delete();
            Intent error = broadcast("ERROR", url, cacheFile);
            error.putExtra(EXTRA + "ERROR_MESSAGE", "Download of " + url + " failed: " + e.getMessage());
            send(error);
        }
    }

    /**
     * Streams the answer into temp; false when the request was cancelled on the way.
     */
    private boolean download(Intent intent, String url, String toPath, String cacheFile, long time, File temp)
            throws IOException {
        HttpURLConnection connection = open(url, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            // open already read the status; any response open did not follow, such as 304 or a 3xx
            // without Location, also ends here as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before the lookup: "audio/mpeg; charset=x" is matched as
                // "audio/mpeg", and the match is exact, case included.
                type = type.split(";", 2)[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type))
                    throw new IOException("unacceptable content type " + type);
            }

            // total 0 means the length is unknown, from a missing or non-numeric header; it
            // disables the short-read check and is broadcast as is.
            long total = 0;
            try {
                String length = connection.getHeaderField("Content-Length");
                if (length != null)
                    total = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                total = 0;
            }

            long bytes = 0;
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long reportedAt = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The check comes before the write, so a cancel takes effect within one read
                    // of at most 16 KiB; try-with-resources closes both streams on that return.
                    if (isCancelled(url, time))
                        return false;
                    out.write(buffer, 0, n);
                    bytes += n;

                    long now = SystemClock.elapsedRealtime();
                    if (now - reportedAt >= PROGRESS_INTERVAL_MS) {
                        reportedAt = now;
                        Intent progress = broadcast("PROGRESS", url, cacheFile);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        send(progress);
                    }
                }
            }
            // A connection that closes early, e.g. after 900,000 of 1,000,000 announced bytes, is
            // an error rather than a finished download.
            if (total > 0 && bytes < total)
                throw new IOException("connection closed after " + bytes + " of " + total + " bytes");
            // A cancel recorded after the last byte still discards the file.
            return !isCancelled(url, time);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET of url, following redirects also between http and https.
     */
    private static HttpURLConnection open(String url, String accept) throws IOException {
        URL location = new URL(url);
        // redirects counts hops already followed; when the response at redirects == MAX_REDIRECTS
        // is still a redirect it throws, so at most five redirects are followed.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // Redirects are followed by hand because HttpURLConnection does not follow them
            // between http and https on its own.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            // Only 300-308 other than 304, with a Location header, counts as a redirect; every
            // other response, errors included, goes back to the caller to judge.
            if (code < 300 || code > 308 || code == 304 || next == null)
                return connection;
            connection.disconnect();
            if (redirects >= MAX_REDIRECTS)
                throw new IOException("too many redirects");
            // Location resolves against the current url, so "/b.mp3" received from a url under /a/
            // points at /b.mp3 on the same host.
            location = new URL(location, next);
        }
    }

    private boolean isCancelled(String url, long time) {
        Long cancelled = cancelledAt.get(url);
        // >= lets a cancel stamped in the same millisecond as the request still cover it.
        return cancelled != null && cancelled >= time;
    }

    private Intent broadcast(String name, String url, String cacheFile) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
