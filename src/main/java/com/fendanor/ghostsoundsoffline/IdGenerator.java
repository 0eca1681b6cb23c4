package com.fendanor.ghostsoundsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Starts at 1 and rises by one per call, so ids are unique within a process until the
        // counter wraps.
        return lastId.incrementAndGet();
    }
}
