/*
 * Tracks the cache state of downloaded audio files, keyed by source URI, in an AudioCacheMap, and
 * drives separate services that download files, save and load maps to named cache files, and
 * record downloads into cache files other than the current one. Requests arrive through the public
 * methods or through onStartCommand actions. The service starts worker services with intents and
 * learns their outcomes from local broadcasts, which four inner receivers registered in onCreate
 * handle. Those receivers update item states, the set of pending downloads and the active-download
 * count, then re-broadcast results under this service's own action names. A static registry maps
 * cache file names to maps, and change and save timestamps decide whether a save is due.
 */
package com.BrimeVik.LDSHymns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most AudioCacheControl queries are delegated to the current cacheMap, with a fixed fallback
 * value when no map exists, as after onDestroy.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl
{
    /**
     * Assigned in onCreate; every outgoing broadcast and all four receivers go through it, so no
     * broadcasting method may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys with a download started here or reported as DOWNLOADING; reset to null whenever it
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file a loader was last started for; loadFile will not start another load of this
     * name until a loader reply clears it.
     */
    private String loadingFileName;
    /**
     * Name of the file a save is in flight for; startSave refuses a second save of the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name of the cache file that cacheMap belongs to; empty until the first changeFile.
     */
    private String currentFileName = "";
    /**
     * Name of a load to run once the in-flight save finishes; the saver receiver starts it on
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Wall-clock millis of the last SAVED reply for savingFileName; only hasChangedSinceSave reads
     * it.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last item state change or completed load or merge; a save is due
     * while this is later than lastSaveTime. Example: a change at 1000 after a save at 900 gives
     * 1000 > 900, so saveIfChanged saves.
     */
    private long lastChangeTime;
    /**
     * Downloads started by startDownload and not yet ended; each terminal reply for a current or
     * pending key decrements it, clamped at zero, and reaching zero triggers saveIfChanged and
     * removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Item states for currentFileName; switchFile and merge-and-delete loads replace it, and
     * onDestroy sets it to null, which is why the delegating methods check it.
     */
    AudioCacheMap cacheMap;
    /**
     * Extra listener that statusCallback forwards each change to after broadcasting it; skipped
     * while null.
     */
    private StatusListener statusListener;
    /**
     * Installed on every map this service adopts, so a delete performed by the map itself becomes
     * a DELETED broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleted(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            } else
            {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed as each adopted map's status listener; every state change stamps lastChangeTime,
     * so the next saveIfChanged writes the map, and is announced as a STATUS_CHANGE broadcast with
     * the state's enum name and the key.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newValue)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.BrimeVik.LDSHymns.extra.STATUS", newValue.name());
            broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, newValue);
            }
        }
    };
    /**
     * Gives cacheMap a value before onCreate; the map has no status listener until onCreate
     * installs statusCallback.
     */
    public AudioCacheService() 
    {
    	cacheMap = new AudioCacheMap(deleteCallback);
    }
	/**
	 * Process-wide registry from cache file name to map, shared by all instances; filled by
	 * registerMap, read through getCacheMap, and created lazily as a ConcurrentHashMap, which
	 * allows concurrent reads and writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * With a live instance it calls saveIfChanged directly; otherwise it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves only when a change is newer than the
     * last save. A null context does nothing.
     */
    static void saveCache(Context ctx, AudioCacheService service)
    {
        if (ctx != null)
        {
            if (service != null)
            {
                service.saveIfChanged();
            } else
            {
                Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.SAVE_CACHE", null,
                        ctx.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.ONLY_IF_CHANGED", true);
                ctx.startService(intent);
            }
        }
    }
    /**
     * Adds or replaces the entry for a file name, or removes it when the map is null; a null or
     * empty key is ignored. Example: registerMap("a", null) makes getCacheMap("a") return null, so
     * a later switch to "a" loads it from disk.
     */
    public static void registerMap(final String key, final AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(key, map);
                }
                else
                {
                    cacheMaps.remove(key);
                }
        	}
        }
    }
    /**
     * Saves the current map under currentFileName only when hasChangedSinceSave reports a change
     * newer than the last completed save.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSave(currentFileName, cacheMap);
        }
    }
    // Marks a cache file so that loadAndMerge skips it
    private static void markNotFound(Context context, final String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The flag lives under "notfound_" plus the file name in the AudioCacheService
                    // preferences, the same key loadAndMerge reads; apply writes it
                    // asynchronously.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Registers the map under the file name and passes only that name in the intent before
     * starting AudioCacheSaver. Empty names, a null map, or a name already being saved do nothing.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
            // Set before the start, so a second startSave of the same name is refused and the
            // saver receiver can match the reply.
            savingFileName = filename;
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(
                    this, intent);
        }
    }
    /**
     * Makes newFileName current. If no map is registered for it, a fresh empty map is registered
     * and made current and the file is loaded; the later LOADED reply calls this again to adopt
     * whatever map is then registered. Otherwise the registered map is adopted and wired to this
     * service's callbacks, first taking the old map's entries when mergePrevious is set.
     */
    private void switchFile(String newFileName, boolean mergePrevious)
    {
        AudioCacheMap map = getCacheMap(newFileName);
        if (map == null)
        {
            // Until the load completes, queries for the new file are answered from this empty map.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(newFileName, cacheMap);
            loadFile(newFileName);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            // Skipped when the registered map already is the current one, which would merge a map
            // into itself.
            if (mergePrevious && cacheMap != null && map != cacheMap)
            {
                map.mergeFrom(cacheMap);
        	}
            cacheMap = map;
        }
        // Set after cacheMap, so both name the same file when this returns.
        currentFileName = newFileName;
    }
    /**
     * Both timestamps start at zero, so a fresh service reports no change until statusCallback or
     * a load stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is registered under the key.
     */
    public static AudioCacheMap getCacheMap(final String key)
    {
        if (key != null && key.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(key);
        }
        return null;
    }
    /**
     * Built once and reused on the audio_cache channel created in onCreate; it is ongoing and
     * alerts only once, so later progress updates to the same notification do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The name may differ from currentFileName when onStartCommand passes an explicit file, but
     * the map saved is always the current one.
     */
    private void saveCurrentFile(String filename)
    {
        startSave(filename, cacheMap);
    }
    /**
     * Creates the set again after it was reset to null on emptying; adding a key that is already
     * present leaves the set unchanged.
     */
    private void markDownloading(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    @Override
    public final int getProgress(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getProgress(key);
        } else
        {
            return -1;
        }
    }
    /**
     * ERROR broadcast with an empty FILE extra and no message or key, used for save, load and
     * message-less download failures.
     */
    final void sendError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Does nothing once cacheMap is null, as after onDestroy.
     */
    public final void setProgress(String key, int value)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, value);
        }
    }
    public final void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }
    /**
     * Does nothing without a current map; a state change made here reaches statusCallback only if
     * the map reports it to its status listener.
     */
    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(key, state);
        }
    }
    /**
     * Sent both for downloads finished into the current map and for those recorded through
     * AudioCacheUpdater for another cache file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Never overwrites a cached copy and attaches no completion intent; returns whatever
     * startDownload returns.
     */
    public final boolean download(String key, boolean autoplay)
    {
        return startDownload(key, false, autoplay, null);
    }
    /**
     * Returns true when the key is already pending, is cached with its file on disk (after an
     * ALREADY_IN_CACHE broadcast), or a download was queued. Returns false for a null or empty
     * key, no current map, or unavailable storage. Queuing marks the item QUEUED, gives it a new
     * path in the map's directory, starts FileDownloader, counts the download and puts the service
     * in the foreground.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent intentOnFinish)
    {
        // Checked first, so repeating a request for a pending key returns true without a second
        // download or a second increment of activeDownloads.
        if (isPending(key)) return true;
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // A cached entry whose file no longer exists on disk falls through and is downloaded
            // again, as is any entry when overwrite is true.
            if (!overwrite && cacheMap.isCached(key))
            {
                String path = cacheMap.getFilePath(key);
                if ((new File(path)).exists())
                {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
                    broadcast.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable())
            {
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The directory is created before a path inside it is generated and stored on the
                // item.
                String path = cacheMap.generatePath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.BrimeVik.LDSHymns.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so the receiver can tell from
                // the downloader's broadcasts whether that file is still current when they arrive.
                intent.putExtra("com.BrimeVik.LDSHymns.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentOnFinish != null)
                {
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", intentOnFinish);
                }
                intent.putExtra("com.BrimeVik.LDSHymns.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.BrimeVik.LDSHymns.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Starts with empty text; PROGRESS broadcasts later fill in the file name and byte
                // counts under the same notification id.
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                // The only increment; every DOWNLOADED, CANCELLED or ERROR reply for a current or
                // pending key decrements it.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marked after the start; the later DOWNLOADING broadcast marks it again, which
                // leaves the set unchanged.
                markDownloading(key);
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
    @Override
    public final CacheItem.CacheState getState(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getState(key);
        } else
        {
            return CacheItem.CacheState.NONE;
        }
    }
    /**
     * Reached from deleteFile's task callback and, through deleteCallback, from deletions the map
     * performs itself.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    public final void setInUse(String key, boolean value)
    {
        if (cacheMap != null)
        {
            cacheMap.setInUse(key, value);
        }
    }
    /**
     * Starts AudioCacheLoader unless the name is empty or that file is already loading;
     * loadingFileName is set before the start so the loader receiver can match replies. A deferred
     * load of the same file is cleared, since it is now under way.
     */
    final void loadFile(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingLoadFileName))
            {
                pendingLoadFileName = "";
            }
        }
    }
    final void sendErrorFor(String key, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the LOADED handler then
     * merges the current map into it, makes it current and deletes the file. The current file and
     * files already marked not found are skipped. filename must not be null.
     */
    public final void loadAndMerge(final String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults to false, so a file is tried unless an earlier merge attempt marked it.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * The same name does nothing. With an empty current name it switches with mergePrevious set,
     * so a map already registered for the new name takes the current entries. Otherwise the
     * current map is registered and saved under the old name, then switched without merging.
     * Example: from "a", changeFile("b") saves "a" and loads "b" if nothing is registered for it.
     * Without a current map it only switches; newFileName must not be null.
     */
    public final void changeFile(String newFileName)
    {
        if (newFileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (newFileName.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchFile(newFileName, true);
                    return;
                }
                registerMap(currentFileName, cacheMap);
                saveCurrentFile(currentFileName);
            }
            switchFile(newFileName, false);
        }
    }
    /**
     * False for a null key and while nothing is pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent; the state and counters change later,
     * when FileDownloader answers with a CANCELLED broadcast.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState cacheState = cacheMap.getState(key);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.BrimeVik.LDSHymns.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.BrimeVik.LDSHymns.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * Returns false unless storage is available and the key is cached in the current map;
     * otherwise it returns true immediately, before any delete finishes. An existing file is
     * removed by a FileDeleteTask whose callback resets the item and broadcasts DELETED, or sends
     * an error. A missing file only resets the item, with no broadcast, and an entry without a
     * path changes nothing.
     */
    public final boolean deleteFile(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() &&
                cacheMap.isCached(key))
        {
            final String filePath = cacheMap.getFilePath(key);
            if (filePath != null && filePath.length() > 0)
            {
                if ((new File(filePath)).exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onDeleted(boolean result)
                        {
                            if (result)
                            {
                                // Clears inUse and sets READY, the same end state as the
                                // missing-file branch below.
                                cacheMap.setInUse(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filePath);
                            }
                            else
                            {
                                sendErrorFor(key, getString(R.string.unable_to_delete_file,
                                        filePath));
                            }
                        }
                    })).execute(filePath);
                }
                else
                {
                    cacheMap.setInUse(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
                return true;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }
    public final CacheItem getCacheItem(String key)
    {
        // Falls back to CacheItem.empty() when there is no current map.
        if (cacheMap != null)
        {
            return cacheMap.getCacheItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }
    public final boolean containsItem(String key)
    {
        if (cacheMap != null)
        {
            // Returns false without a current map.
            return cacheMap.containsItem(key);
        }
        else
        {
            return false;
        }
    }
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }
        else
        {
            return false;
        }
    }
    /**
     * Returns an empty string without a current map.
     */
    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }
        else
        {
            return "";
        }
    }
    /**
     * Sent after a plain load of the current file and after a successful merge-and-delete load.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra tells them apart only
     * by name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Acts only on replies for savingFileName. SAVED, CANCELLED and ERROR each clear
     * savingFileName so the file can be saved again, then start a deferred load if one is waiting.
     * Only SAVED advances lastSaveTime, so after a cancel or error hasChangedSinceSave still
     * reports the change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Stamped when the saver reports success, so hasChangedSinceSave stays false
                    // until the next change is stamped.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // loadFile clears pendingLoadFileName itself, but not when it refuses a name
                    // that is already loading, so it is cleared here as well.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    sendError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * A LOADED reply with MERGE_AND_DELETE comes from loadAndMerge and folds another file into the
     * current map; a plain LOADED reply for the current file adopts the loaded map. During a
     * merge, FILE_NOT_FOUND only marks the file and ERROR is ignored; for a plain load of
     * loadingFileName both send an error and clear the name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                // A reply without a file name is dropped.
                boolean error = (filename == null || filename.length() == 0);
                if (!error)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean deleted = false;
                        if (!error && filename != null && filename.length() > 0)
                        {
                            // A merge reply naming the current file is ignored.
                            boolean merge = !filename.equals(currentFileName);
                            if (merge)
                            {
                                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                                // The loaded map is looked up in the registry under the merged
                                // file's name; if none is found nothing is merged or deleted and
                                // no LOADED broadcast is sent.
                                if (map != null)
                                {
                                    if (map != null)
                                    {
                                        map.deleteCallback = deleteCallback;
                                        map.statusListener = statusCallback;
                                        // The current map's entries go into the loaded map, which
                                        // then replaces cacheMap and is registered under
                                        // currentFileName, so later saves write the merged data
                                        // under the current name.
                                        if (map != cacheMap && cacheMap != null)
                                        {
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        AudioCacheService.registerMap(currentFileName, cacheMap);
                                    }
                                    // The merged file is deleted from app-private file storage,
                                    // marked not found and dropped from the registry, so later
                                    // loadAndMerge calls for it do nothing.
                                    java.io.File cacheFile = getFileStreamPath(filename);
                                    String cacheFilename = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists())
                                        (new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onDeleted(boolean result)
                                            {
                                            }
                                        })).execute(cacheFilename);
                                    markNotFound(AudioCacheService.this, filename);
                                    AudioCacheService.registerMap(filename, null);
                                    deleted = true;
                                }
                            }
                        }
                        if (deleted)
                        {
                            // Stamped so the next saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Plain LOADED replies for a file other than the current one are ignored.
                        if (filename.equals(currentFileName))
                        {
                            // switchFile on the same name picks the loaded map up from the
                            // registry. With mergePrevious true, entries recorded in the old
                            // map while loading are merged into it.
                            switchFile(filename, true);
                            // A deferred load of this file is satisfied by this reply.
                            if (filename.equals(pendingLoadFileName))
                            {
                                pendingLoadFileName = "";
                            }
                            // A freshly adopted map counts as changed, so the next saveIfChanged
                            // writes it back, including any entries merged in from the old map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so loadFile will accept this name again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale replies are ignored.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is marked so loadAndMerge skips it next time; no
                // error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                } else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        sendError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.MERGE_AND_DELETE", false);
                // Merge errors send nothing, and errors for a name other than loadingFileName are
                // ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    sendError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * whose cache file is not current. SAVED fires the autoplay intent when requested,
     * re-broadcasts DOWNLOADED and releases a pending key; CANCELLED and ERROR only release a
     * pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent intentOnFinish = intent.getParcelableExtra(
                                "com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT");
                        if (intentOnFinish != null)
                        {
                            // A cancelled PendingIntent is skipped; the download still counts as
                            // finished.
                            try
                            {
                                intentOnFinish.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Only a key still in pendingDownloads decrements activeDownloads, so replies
                    // for other keys leave the counter alone.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // When the last download ends, a changed map is saved and the foreground
                        // notification is removed; clamping to zero keeps an extra decrement from
                        // taking the counter below zero.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A broadcast applies to the current map when its AUDIO_CACHE_FILENAME equals currentFileName
     * or the map already holds the key. DOWNLOADING marks the item and re-broadcasts, PROGRESS
     * updates the notification, and DOWNLOADED, CANCELLED and ERROR set the final state and
     * release the pending key, saving and leaving the foreground when none remain. A DOWNLOADED
     * broadcast for another cache file also goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.AUDIO_CACHE_FILENAME");
            // Compared at receive time. Example: a download started under "a", then
            // changeFile("b"), then DOWNLOADED carrying "a" gives isCurrent false.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(key))
                    {
                        String path = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        markDownloading(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
                        broadcast.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // A plain if rather than else-if, so the chain below is tested after DOWNLOADING too;
            // a DOWNLOADING action matches none of its branches.
            if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                // A DOWNLOADED without a key returns before the updater hand-off below.
                if (key == null || key.length() == 0) return;
                if (isCurrent || cacheMap.containsItem(key))
                {
                    String path = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.TO_PATH");
                    // The item is marked in use and DOWNLOADED before the autoplay intent fires
                    // and before DOWNLOADED is re-broadcast.
                    cacheMap.setInUse(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent intentOnFinish = intent.getParcelableExtra(
                                "com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT");
                        if (intentOnFinish != null)
                        {
                            try
                            {
                                intentOnFinish.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Computed before the key is removed below, because isPending would then
                    // return false.
                    boolean decrement = isCurrent || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (decrement)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download whose cache file is not current is passed to AudioCacheUpdater as
                // SET_DOWNLOADED with the file name, key and path; its SAVED reply reaches the
                // updater receiver. This also runs when the current map held the key and was
                // updated above.
                if (!isCurrent)
                {
                    String path = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && path != null && path.length() > 0)
                    {
                        Intent updateIntent = new Intent("com.BrimeVik.LDSHymns.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Carries every extra of the downloader broadcast along with the three set
                        // below.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.BrimeVik.LDSHymns.extra.KEY", key);
                        updateIntent.putExtra("com.BrimeVik.LDSHymns.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(key))
                    {
                        long progressBytes = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.TO_PATH");
                        // Only the last path segment is shown. A path with neither '/' nor '\' is
                        // shown whole, and a missing path shows empty text. Example: /x/y/song.mp3
                        // becomes song.mp3.
                        if (path == null)
                        {
                            path = "";
                        }
                        else
                        {
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) slash = path.lastIndexOf('\\');
                            if (slash >= 0)
                            {
                                path = path.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id passed to startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(key))
                    {
                        // Any matching item becomes CANCELLED, but the pending set and counter
                        // change only for a current or pending key.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.containsItem(key))
                    {
                        // A message from the downloader is passed on with the key; without one,
                        // sendError sends a bare ERROR with no key.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", key);
                            broadcast.putExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else
                        {
                            sendError();
                        }
                        if (isCurrent || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the audio_cache channel on Android O and later, which the notification builder
     * refers to, installs statusCallback on the map, and registers each receiver once with its
     * actions.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.defaultMap is never used as this service's map; a fresh map takes its
        // place.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so the saver's reply to the save started here is no longer
     * received. The map is then detached from this service's callbacks and dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches by action. SAVE_CACHE and LOAD_CACHE default to currentFileName when no name is
     * given, SAVE_CACHE honours ONLY_IF_CHANGED, and DOWNLOAD and DELETE forward the key; START
     * and SET_ITEM do nothing. The intent and its action must be non-null. START_NOT_STICKY means
     * the system will not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.START"))
        {
        } else if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, as sent by saveCache, nothing is saved unless a change is
            // newer than the last save; without it the save is forced.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                // A null or empty resolved name saves nothing, since startSave rejects it.
                saveCurrentFile(filename);
            }
        } else if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            loadFile(filename);
        }
        else if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.SET_ITEM"))
        {

        } else if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
            PendingIntent intentOnFinish = intent.getParcelableExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, intentOnFinish);
        } else if (action.equals("com.BrimeVik.LDSHymns.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
            deleteFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
