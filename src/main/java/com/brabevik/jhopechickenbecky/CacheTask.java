/*
 * Defines cooperative cancellation: cancel only raises a flag, and the working code must poll
 * isCancelled to stop.
 */
package com.brabevik.jhopechickenbecky;

/** A piece of cache work that another thread may cancel; the work checks isCancelled as it goes. */
public interface CacheTask
{
    void cancel();

    boolean isCancelled();
}
