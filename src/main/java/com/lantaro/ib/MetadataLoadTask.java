/*
 * Runs one status request per execute on a background thread: doInBackground derives the /7.html
 * url from the stream uri, reads the page with readPage and hands the text to parse. Failure codes
 * travel in the errorCode field to onPostExecute, which calls the AudioCallback.
 */
package com.lantaro.ib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page /7.html of a live stream's server (SHOUTcast style) and parses its one
 * line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * which comes wrapped in HTML. The result reaches the callback on the main thread: on failure
 * onError(requested stream uri, code) and then onMetadata(DownloadResult.empty()); nothing once
 * cancelled.
 */
public class MetadataLoadTask extends CacheLoadTask<String, DownloadResult> {

    /** Remote status callback. */
    public interface AudioCallback {

        void onMetadata(DownloadResult result);

        void onError(String streamUri, int code);
    }

    /** A page came back with a non-OK HTTP status. */
    static final int ERROR_HTTP_STATUS = -1;

    /** No page: connection failure, timeout or a malformed uri. */
    static final int ERROR_NO_PAGE = -2;

    /** A page came back but is not the status line. */
    static final int ERROR_UNPARSABLE = -3;

    private static final int TIMEOUT_MS = 10000;

    /**
     * Caps the page read so an endless body cannot fill memory; readPage may still overshoot it by
     * less than one buffer.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    /** These servers answer other clients on any path with the audio stream. */
    private static final String BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final AudioCallback callback;

    /**
     * streamUri and errorCode are written in doInBackground and read in onPostExecute; errorCode
     * matters only when the result is null.
     */
    private String streamUri;

    private int errorCode;

    public MetadataLoadTask(AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUris) {
        // With no argument streamUri stays null, new URL throws, and the task ends with
        // ERROR_NO_PAGE.
        streamUri = streamUris.length > 0 ? streamUris[0] : null;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Scheme, host and port are kept while path and query are replaced, so a stream on
            // port 8000 under /live?x=1 is asked for /7.html on port 8000; a port of -1 keeps the
            // scheme's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", BROWSER_USER_AGENT);
            connection.setRequestProperty("Accept", "text/html");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            DownloadResult result = parse(readPage(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_UNPARSABLE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            callback.onError(streamUri, errorCode);
            result = DownloadResult.empty();
        }
        callback.onMetadata(result);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The limit is checked before each read, so the page can end up to 4095 bytes past
            // MAX_PAGE_BYTES; the stream is closed either way.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status of a page: tags stripped, the first six fields whole numbers, the rest (commas
     * and all) the song title. Null when the page holds no such line.
     */
    static DownloadResult parse(String page) {
        // Every tag becomes a line break, so <html><body>5,1,9,100,4,128,Song</body></html> leaves
        // the status on a line of its own.
        String text = page.replaceAll("(?s)<[^>]*>", "\n");
        for (String line : text.split("\n")) {
            // Limit 7 keeps commas in the title: "5,1,9,100,4,128,A, B" splits into six numbers
            // and the title "A, B"; lines with fewer than six commas are skipped.
            String[] fields = line.trim().split(",", 7);
            if (fields.length < 7) {
                continue;
            }
            int[] numbers = new int[6];
            try {
                for (int i = 0; i < 6; i++) {
                    numbers[i] = Integer.parseInt(fields[i].trim());
                }
            } catch (NumberFormatException e) {
                // A line whose first six fields are not all integers is skipped and the next line
                // tried; the first line that passes wins.
                continue;
            }
            DownloadResult result = new DownloadResult(unescape(fields[6].trim()));
            result.currentListeners = numbers[0];
            // Fields map in the status line's order: the second (streamstatus) feeds online, the
            // fifth (uniquelisteners) feeds uniqueListeners.
            result.online = numbers[1];
            result.peakListeners = numbers[2];
            result.maxListeners = numbers[3];
            result.uniqueListeners = numbers[4];
            result.bitrate = numbers[5];
            return result;
        }
        return null;
    }

    /** The HTML entities such servers write in titles. */
    private static String unescape(String s) {
        // &amp; is replaced last so an escaped entity is undone only once: "&amp;lt;" becomes
        // "&lt;", not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
