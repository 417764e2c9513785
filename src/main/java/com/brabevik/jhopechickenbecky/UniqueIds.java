/*
 * Hands out increasing ints starting at 1000; getAndIncrement is atomic, so concurrent callers
 * never receive the same code within one process.
 */
package com.brabevik.jhopechickenbecky;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
final class UniqueIds
{
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private UniqueIds() {}

    static int next() { return NEXT.getAndIncrement(); }
}
