/*
 * Writes one finished download into a cache file on a worker thread. It uses the map registered
 * for that file if there is one, otherwise loads the file, and otherwise starts an empty map. It
 * then marks the KEY entry, saves, and broadcasts the outcome.
 */
package com.BrimeVik.LDSHymns;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (extra AUDIO_CACHE_FILENAME): the entry of KEY becomes DOWNLOADED with its file PATH, and the
 * file is saved. Answers with the AudioCacheUpdater SAVED or ERROR broadcast, carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                // A missing file is not an error: the entry is recorded in a new map, which then
                // becomes the file's only content.
                try
                {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            // The order is path, then in-use, then state. The state change is the step that
            // notifies a listener, so by the time it fires, isCached already answers true for the
            // key.
            map.setPath(key, intent.getStringExtra("com.BrimeVik.LDSHymns.extra.PATH"));
            map.setInUse(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is saved whole, including entries that other code changed
            // meanwhile. An unreadable file ends in ERROR with nothing written.
            map.save(this, filename);
        } catch (IOException e)
        {
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast." + result, intent);
    }
}
