/*
 * Holds a one-way cancel flag that no shown method ever clears.
 */
package com.brabevik.jhopechickenbecky;

/** A CacheTask that only carries the cancel from one thread to the one doing the work. */
public class CancelSignal implements CacheTask
{
    /**
     * Volatile, so the worker's isCancelled sees a cancel set on another thread without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() { cancelled = true; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
