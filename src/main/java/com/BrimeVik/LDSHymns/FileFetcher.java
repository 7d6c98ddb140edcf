/*
 * Streams an HTTP response into a file in 8 KB chunks. Before any byte is written, it rejects
 * statuses other than 200 and any listed content type. The listener learns the length, sets the
 * reporting step and may cancel at each report. A cancel deletes the file and returns normally,
 * while an IOException during the copy deletes the file and is rethrown.
 */
package com.BrimeVik.LDSHymns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HTTP into a file, reporting progress to a listener that can cancel it.
 */
public final class FileFetcher
{
    public interface FileFetchListener
    {
        /**
         * How many bytes go between two onProgress calls; asked after setTotalBytes.
         */
        int getProgressStep();

        /**
         * Bytes received so far, every progress step and when all is in. True cancels the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The length the server gives, or 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher()
    {
    }

    /**
     * Fetches url into file. A cancelled download returns with the file deleted; a failed one
     * (an HTTP error status, a response type in unacceptableMimeTypes, a broken connection)
     * throws with the file deleted. acceptHeader and unacceptableMimeTypes may be null.
     */
    public static void download(String url, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, FileFetchListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                // Thrown before the file is opened, so an existing file at that path is left as it
                // was.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that is clamped to 0 as
            // the listener contract says.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // Asked after setTotalBytes, so the listener can derive the step from the length.
            int step = listener.getProgressStep();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try
            {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports once at least step bytes have arrived since the last report. E.g.
                    // with a step of 100000 and full 8192-byte reads, reports fall at 106496 and
                    // 212992 bytes, and a 250000-byte body then gets a final report below.
                    if (bytes >= reported + step)
                    {
                        cancelled = listener.onProgress(bytes);
                        reported = bytes;
                    }
                }
                // Covers bytes that arrived after the last step report; it is skipped when that
                // report already counted them all.
                if (!cancelled && bytes != reported)
                {
                    cancelled = listener.onProgress(bytes);
                }
            } catch (IOException e)
            {
                out.close();
                file.delete();
                throw e;
            } finally
            {
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // A cancelled download leaves no partial file and returns without an exception.
                file.delete();
            }
        } finally
        {
            connection.disconnect();
        }
    }
}
