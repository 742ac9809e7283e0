/*
 * Hands out PendingIntent request codes from one process-wide atomic counter that starts at 1000.
 * The first call returns 1001, and calls from different threads never share a value until the int
 * wraps.
 */
package com.daltavik.sholawatnabifulloffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so none replaces another. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
