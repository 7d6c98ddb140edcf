/*
 * An IntentService that writes a registered AudioCacheMap to its private file on a worker thread
 * and replies with a local broadcast. It also holds two helpers that AudioCacheLoader and
 * AudioCacheUpdater share: one moves a service into the foreground with a status notification, and
 * the other sends a reply carrying all of the request's extras.
 */
package com.BrimeVik.LDSHymns;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file name (extra FILENAME) to
 * that private file, and answers with the AudioCacheSaver SAVED or ERROR broadcast (extra FILENAME).
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so they go
     * to the foreground as they start, on the channel that AudioCacheService made.
     */
    static void startInForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /**
     * The answer of the saver, loader or updater: a local broadcast carrying the request's extras.
     */
    static void answer(Service service, String action, Intent request)
    {
        Intent reply = new Intent(action);
        // An IntentFilter matches only when it lists every category of the intent, so receivers
        // must include CATEGORY_DEFAULT in their filters.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply to its request by
        // FILENAME and by any other extras it sent.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Going to the foreground in onCreate happens once per service start, before the first
        // onHandleIntent.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try
        {
            // A file name with no registered map is reported as ERROR, and no empty file is
            // written.
            if (map == null) throw new IOException("No cache map for " + filename);
            map.save(this, filename);
        } catch (IOException e)
        {
            result = "ERROR";
        }
        answer(this, "com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast." + result, intent);
    }
}
