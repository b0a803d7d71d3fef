package com.mivorio.dev137436.app217442;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. One counter for the whole process, so that no two pages'
 * PendingIntents to the same service replace each other.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int nextId() {
        // The first code is 1. Codes never repeat until the counter passes Integer.MAX_VALUE and
        // wraps negative.
        return LAST.incrementAndGet();
    }
}
