/*
 * Process-wide counter: the first id is 1, each call adds one, and after Integer.MAX_VALUE the
 * value wraps to negative numbers.
 */
package com.miritix.alainmoloto;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, such as PendingIntent request codes.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
