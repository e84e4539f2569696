/*
 * Runs on AsyncTask's background thread. Non-HTTP files pass straight through with code 0, while
 * HTTP and HTTPS URLs are requested through HttpDownloader. A 2xx HTML response is copied into a
 * temp file and reported with code -1, any other 2xx response keeps the URL with code 0, and
 * failures give null. onPathReady is called on the worker thread before the result, and onResult
 * follows on the main thread.
 */
package com.talveno.fntsuna;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Resolves where a track's audio is: an http(s) URL is requested, and an HTML page served in
 * place of audio is saved into the app's cache folder.
 */
class AudioResultTask extends AsyncTask<Void, Void, AudioResult> {

    interface ResultListener {
        void onResult(AudioResult result);

        void onPathReady(String path, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final ResultListener listener;

    AudioResultTask(Context context, AudioItem item, ResultListener listener) {
        // Holds the application context, which stays valid however long the task runs, for
        // getCacheDir.
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(Void... params) {
        String file = item.file;
        // Local paths and other schemes are not checked at all; the listener hears of them at
        // once.
        if (!URLUtil.isHttpUrl(file) && !URLUtil.isHttpsUrl(file)) {
            listener.onPathReady(file, 0);
            return new AudioResult(file, 0);
        }
        HttpURLConnection connection = null;
        try {
            connection = HttpDownloader.connect(file, "audio/*");
            int status = connection.getResponseCode();
            // Any status outside 200–299 gives null, the same as an IOException.
            if (status < 200 || status > 299) {
                return null;
            }
            String contentType = connection.getContentType();
            // A missing content type counts as audio.
            if (contentType != null && contentType.startsWith("text/html")) {
                // createTempFile picks a unique name, so pages from earlier clicks are not
                // overwritten.
                File page = File.createTempFile("track", ".html", context.getCacheDir());
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(page)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The loop ends when read returns -1 at the end of the stream.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                listener.onPathReady(page.getAbsolutePath(), -1);
                return new AudioResult(page.getAbsolutePath(), -1);
            }
            listener.onPathReady(file, 0);
            return new AudioResult(file, 0);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, after the body streams are closed.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        listener.onResult(result);
    }
}
