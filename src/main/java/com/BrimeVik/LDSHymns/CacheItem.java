/*
 * Holds the cache record for one URL: a state whose label resource gives its status text when the
 * resource is non-zero, plus flags and file data. empty() hands out one shared instance for every
 * URL the cache lacks.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;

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
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(0), PLAYING(R.string.playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.paused), STOPPED(0),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        /**
         * 0 marks a state with no label, so NONE, READY and STOPPED show an empty status.
         */
        private final int labelResId;

        CacheState(int labelResId)
        {
            this.labelResId = labelResId;
        }

        /**
         * The state as an episode's status line shows it; empty for the states that show none.
         */
        public String getDisplayText(Context context)
        {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    /**
     * One instance serves every absent URL, so empty() allocates nothing.
     */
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
