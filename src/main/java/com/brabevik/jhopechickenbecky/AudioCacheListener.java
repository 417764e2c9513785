package com.brabevik.jhopechickenbecky;

/** The type that AudioCacheService implements, as the screen holds it (cacheLoader). */
public interface AudioCacheListener
{
}
