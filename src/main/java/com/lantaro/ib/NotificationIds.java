/*
 * Hands out ints from one shared counter for notification ids and PendingIntent request codes.
 */
package com.lantaro.ib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents and notification ids. Seeded from the clock so codes stay
 * distinct across process restarts.
 */
public final class NotificationIds {

    /**
     * The mask keeps the seed within 0..2^30-1, non-negative and far below Integer.MAX_VALUE, so
     * about a billion ids fit before the int overflows.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private NotificationIds() {
    }

    /** A fresh id per call, thread-safe. */
    public static int nextId() {
        return NEXT.incrementAndGet();
    }
}
