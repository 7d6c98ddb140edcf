/*
 * Deletes one file on a background thread and gives File.delete()'s result to the callback on the
 * main thread. False covers a file that is absent or could not be removed.
 */
package com.BrimeVik.LDSHymns;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleted(result);
    }
}
