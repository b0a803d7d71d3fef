package com.mivorio.dev137436.app217442;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader: connect, check the content type, and download with progress.
 */
public class HttpUtils
{
    interface ProgressListener
    {
        void setTotalBytes(long total);

        /**
         * Told the bytes done so far; returning true stops the download.
         */
        boolean onProgress(long completedBytes);

        /**
         * The bytes between two onProgress calls.
         */
        int getChunkSize();
    }

    /**
     * Opens the URL with the Accept header, and the User-Agent when one is given. Returns null for
     * a URL that is not http or https; an error status (400 and up) throws.
     */
    static HttpURLConnection connect(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException
    {
        URLConnection urlConnection = new URL(url).openConnection();
        // A file: or jar: URL opens some other kind of connection. The caller gets null for it
        // rather than an exception.
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and waits for the status. The timeouts and headers
        // must therefore be set before this line.
        int status = connection.getResponseCode();
        if (status >= 400) {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            // The caller never receives this connection, so it is disconnected here before
            // throwing.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /**
     * True when the response's content type, without parameters, is one of the given types.
     */
    static boolean isUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String type = connection.getContentType();
        // A response with no content type is never refused.
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        // Example: "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the given types must be
        // lower-case.
        return mimeTypes.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the response body to dest, telling the listener of the progress first at 0 and then
     * every chunk. Returns false when the listener stopped it; a stopped or failed download leaves
     * no partial file.
     */
    static boolean download(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException
    {
        // This is -1 when the server sends no length, so the listener must cope with an unknown
        // total.
        listener.setTotalBytes(connection.getContentLengthLong());
        OutputStream out = null;
        boolean complete = false;
        try {
            // The listener can stop the download here, before the body is opened or any file is
            // created.
            if (listener.onProgress(0)) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[8192];
                long completed = 0;
                // Progress is reported each time a chunk mark is crossed, not on every read. With
                // a chunk of 65536 and full 8192-byte reads, that is every eighth read.
                long next = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    completed += count;
                    if (completed >= next) {
                        if (listener.onProgress(completed)) {
                            return false;
                        }
                        // The next mark counts from the bytes done. A read that overshoots a mark
                        // therefore gives one report, not several.
                        next = completed + listener.getChunkSize();
                    }
                }
                // Set only after the whole body is written. While it is false, the outer finally
                // deletes dest.
                complete = true;
                return true;
            } finally {
                // Both streams are closed here, before the outer finally may delete a partial
                // dest.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            connection.disconnect();
            // out stays null when the body could not be opened or dest could not be created; no
            // file is deleted then.
            if (out != null && !complete) {
                dest.delete();
            }
        }
    }
}
