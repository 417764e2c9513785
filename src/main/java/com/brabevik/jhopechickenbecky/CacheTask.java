package com.brabevik.jhopechickenbecky;

/** TODO cache issue: first form */
public interface CacheTask
{
    void cancel();

    boolean isCancelled();
}
