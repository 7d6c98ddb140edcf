/*
 * Handles each load request on the IntentService's worker thread, one at a time. The file is read
 * into a fresh AudioCacheMap, that map is registered with AudioCacheService, and the outcome is
 * always broadcast back.
 */
package com.BrimeVik.LDSHymns;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the private cache file named by extra FILENAME into a new map, registers it with
 * AudioCacheService under that name, and answers with the AudioCacheLoader LOADED,
 * FILE_NOT_FOUND or ERROR broadcast, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // The map is registered only after a complete read; when the file is missing or
            // unreadable nothing is registered, and the reply names which of the two cases
            // occurred.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        } catch (IOException e)
        {
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast." + result, intent);
    }
}
