/*
 * A one-method callback that receives the changed entry's key and its new state.
 */
package com.BrimeVik.LDSHymns;

/**
 * Told by an AudioCacheMap when the state of one of its entries changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState newValue);
}
