/*
 * A single static check, made afresh on each call rather than cached, because storage can be
 * mounted or removed while the app runs.
 */
package com.BrimeVik.LDSHymns;

import android.os.Environment;

/**
 * Checks on the storage that downloads go to.
 */
public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * True when external storage, where downloaded audio files are kept, is mounted for writing.
     */
    public static boolean isStorageAvailable()
    {
        // Every other state, including mounted read-only, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
