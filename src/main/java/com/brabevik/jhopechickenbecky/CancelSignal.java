package com.brabevik.jhopechickenbecky;

/** TODO cache issue: first form */
public class CancelSignal implements CacheTask
{
    private volatile boolean cancelled;

    @Override
    public void cancel() { cancelled = true; }

    @Override
    public boolean isCancelled() { return cancelled; }
}
