/*
 * Carries the parsed counters and song title of a live stream's status line; MetadataLoadTask
 * fills the public counters after construction, while the title is fixed once built.
 */
package com.lantaro.ib;

/**
 * Status of a live stream as its server's /7.html reports it. empty() is the one shared "no
 * status" instance; callers compare with it by reference.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("");

    /** Non-zero when the stream is online. */
    public int online;

    public int currentListeners;

    public int uniqueListeners;

    public int peakListeners;

    public int maxListeners;

    /** Kilobits per second. */
    public int bitrate;

    private final String title;

    DownloadResult(String title) {
        // A null title becomes "" here, which is what lets getTitle never return null.
        this.title = title != null ? title : "";
    }

    /** The song the stream plays now; "" when unknown, never null. */
    public String getTitle() {
        return title;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }
}
