package com.BrimeVik.LDSHymns;

import java.io.Serializable;

/**
 * One audio URL's entry in an AudioCacheMap: its state, whether its downloaded file is there to
 * use, that file and the saved playback position in milliseconds.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean inUse;
    public String fileName = "";
    public int progress;

    /**
     * The entry of a URL that the cache does not hold.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
