/*
 * Callback that receives a cached file's name and its new CacheItem status whenever that status
 * changes.
 */
package com.brabevik.jhopechickenbecky;

/** Hears the status changes of an audio cache's items. */
public interface StatusListener
{
    void onStatusChanged(String filename, CacheItem.Status status);
}
