/*
 * Keeps a CacheItem for each audio URL, holding its download state, playback progress, file name
 * and in-use flag, and saves the whole HashMap with Java serialization. Reads of an absent key
 * answer defaults (0, NONE, an empty item) without adding an entry, while every setter creates the
 * entry through item(key). State changes reach statusListener outside the lock, so a listener can
 * call back into the map. generatePath and isPathTaken together keep file names unique on disk and
 * across all entries.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache: a CacheItem per audio URL (the key), and the folder that holds the downloaded
 * files. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep maps in private files with
 * save and load on their own threads, so the methods lock the map.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * The shared empty map, which AudioCacheService never takes as its live map.
     */
    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /**
     * Every access in this class happens under this map's lock, except the assignment in load,
     * which runs before the new map is returned.
     */
    private HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Gets or creates the entry for a key. Because it can add to the HashMap, callers must already
     * hold the lock, and a new entry starts as a fresh CacheItem.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the entries of other; where both hold a key, other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // other is locked while its entries are copied, so a setter on it cannot change its
        // HashMap during the copy. The CacheItem objects are shared rather than copied, so a later
        // setter through either map changes the entry seen by both.
        synchronized (other)
        {
            items.putAll(other.items);
        }
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int value)
    {
        item(key).progress = value;
    }

    /**
     * Each half takes the lock on its own, and only the state half notifies the listener.
     */
    public void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * A change of state is told to the statusListener.
     */
    public void setState(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = item(key);
            // Setting the same state again returns early, so the listener hears only real changes.
            if (item.state == state) return;
            item.state = state;
        }
        // The listener runs after the lock is released, on whatever thread called setState.
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when the key's downloaded file is registered for use.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        // Requires both the inUse flag and a non-empty file name; a DOWNLOADED state alone is not
        // enough.
        return item != null && item.inUse && item.fileName.length() > 0;
    }

    /**
     * The path of a key's file, or of a file name in getDirectory(); "" when there is none.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // With no entry, the key itself is used as the file name; for example, key song.mp3 gives
        // getDirectory()/song.mp3. An absolute name is returned unchanged.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) return "";
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * Downloaded files go to the app's folder on external storage.
     */
    public String getDirectory()
    {
        // The path is built from the external storage root on each call, so it follows whatever
        // Environment reports at that moment.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.BrimeVik.LDSHymns/files/audio").getPath();
    }

    /**
     * A path in getDirectory() named after the URL; a name that a file or another entry already
     * has gets a number.
     */
    public synchronized String generatePath(String key)
    {
        // URLUtil.guessFileName derives a name from the URL, for example hymn.mp3 from an address
        // ending in /hymn.mp3. Splitting at the last dot keeps the extension after any number that
        // gets added.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up from 1 until a name is free both on disk and among the entries; with hymn.mp3
        // and hymn-1.mp3 taken, the result is hymn-2.mp3. A name without a dot, or whose only dot
        // is its first character, gets the number at its end.
        for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
        {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Compares exactly against each entry's stored fileName; the caller holds the lock.
     */
    private boolean isPathTaken(String path)
    {
        for (CacheItem item : items.values())
        {
            if (path.equals(item.fileName)) return true;
        }
        return false;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).fileName = path;
    }

    public synchronized void setInUse(String key, boolean value)
    {
        item(key).inUse = value;
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = items.get(key);
        // An absent key gets CacheItem.empty() rather than null, and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Writes the entries to the app's private file filename.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file of that name. The whole HashMap is written as one
        // object, so CacheItem must stay serializable and compatible with files saved before.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try
        {
            out.writeObject(items);
        } finally
        {
            out.close();
        }
    }

    /**
     * Reads the app's private file filename into a new map. Throws FileNotFoundException when
     * there is no such file.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            // The cast is unchecked, so a file holding another kind of object fails here with
            // ClassCastException rather than IOException.
            map.items = (HashMap<String, CacheItem>) in.readObject();
            return map;
        } catch (ClassNotFoundException e)
        {
            // A class missing from the stream is turned into an IOException, so callers only need
            // to catch IOException.
            throw new IOException(e.toString());
        } finally
        {
            in.close();
        }
    }
}
