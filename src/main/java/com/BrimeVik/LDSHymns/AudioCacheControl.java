/*
 * Two lookups by URL key that list screens use, with no way to change the cache.
 */
package com.BrimeVik.LDSHymns;

/**
 * Read-only view of the audio cache per URL, as list screens use it: the entry's state and its
 * saved playback position.
 */
public interface AudioCacheControl
{
    int getProgress(String key);

    CacheItem.CacheState getState(String key);
}
