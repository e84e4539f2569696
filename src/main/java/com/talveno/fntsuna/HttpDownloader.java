/*
 * Downloads a URL into a file with HTTP GET, checking the status code and the content type before
 * any byte is written. connect builds the request and download drives it. The listener first gets
 * the content length, then a progress report each time an interval of bytes has been copied, and a
 * true answer from any report stops the copy. However download leaves, the connection is closed
 * and, unless the copy finished, the target file is deleted.
 */
package com.talveno.fntsuna;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP GET downloads to a file, with progress reports that can stop the download.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long contentLength);
    }

    private HttpDownloader() {
    }

    /** Opens a GET request that follows redirects, with the Accept header when one is given. */
    static HttpURLConnection connect(final String uri, final String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /**
     * A partial file is removed on a failure or a stop, so that a later no-overwrite download
     * does not take it for a finished one.
     */
    static void download(final String uri,
                         final File to,
                         final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes,
                         final ProgressListener listener) throws IOException {
        HttpURLConnection connection = connect(uri, acceptHeader);
        boolean complete = false;
        try {
            int status = connection.getResponseCode();
            // Only 2xx codes pass, so a 404 or a 500 throws before the target file is opened.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after a semicolon are dropped and the type is lowercased, so
                // "Text/HTML; charset=utf-8" is checked as "text/html"; the collection must
                // therefore hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, and the listener gets
            // that value as it is.
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                // With an interval of 4096, the first report comes at the read that brings the
                // total to 4096 or more, say 5000, and the next threshold is then 5000 + 4096,
                // counted from the actual total.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        if (listener.onProgress(downloaded)) {
                            // Returning inside the try leaves complete false, so the finally block
                            // deletes the partial file.
                            return;
                        }
                        nextReport = downloaded + listener.getProgressInterval();
                    }
                }
                // A last report with the full total always follows the loop, so a body shorter
                // than the interval still gets one report; a stop here also leaves the file
                // deleted.
                if (listener.onProgress(downloaded)) {
                    return;
                }
            }
            // complete is set only after try-with-resources has closed both streams, so an error
            // while closing also counts as a failure and deletes the file.
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}
