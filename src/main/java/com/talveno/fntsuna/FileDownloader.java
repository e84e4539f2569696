/*
 * Runs queued download requests on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which resolves
 * the target file, holds a Wi-Fi lock and passes the transfer to HttpDownloader with a
 * ProgressTracker as listener. Cancel requests are handled in onStartCommand on the main thread.
 * There they set the volatile cancelled flags, which the worker checks after the transfer and
 * which ProgressTracker returns from onProgress. Each broadcast copies the request's extras, then
 * adds the URI and stage-specific values.
 */
package com.talveno.fntsuna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files from the internet in a background thread.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.talveno.fntsuna.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.talveno.fntsuna.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.talveno.fntsuna.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.talveno.fntsuna.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.talveno.fntsuna.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.talveno.fntsuna.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.talveno.fntsuna.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.talveno.fntsuna.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talveno.fntsuna.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.talveno.fntsuna.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.talveno.fntsuna.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.talveno.fntsuna.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.talveno.fntsuna.extra.TOTAL_BYTES";

    /**
     * Set on the main thread by a cancel request or onDestroy and read on the worker thread after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled; onStartCommand compares cancel requests against it.
     */
    private volatile String sourceUri;
    /**
     * Timestamp of the current request; 0 means the request carried none, which makes any cancel
     * timestamp acceptable.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy reach through it to flag the
     * running transfer.
     */
    volatile ProgressTracker progressTracker;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already existing file, or null when a path is missing or the transfer
     * throws IOException (after broadcasting an error). A directory toPath gets a file name
     * guessed from the URL, e.g. directory /sdcard/x and a URL ending in a.pdf give
     * /sdcard/x/a.pdf. A null guess throws IllegalArgumentException, which the IOException handler
     * below does not catch.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent originalIntent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned untouched, so onHandleIntent reports it
        // as downloaded without any transfer.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wl != null) {
            // Non-reference-counted, so the single release in the finally block frees the lock
            // however often it was acquired; an acquire throwing UnsupportedOperationException is
            // logged and the download goes on without the lock.
            wl.setReferenceCounted(false);
            try {
                wl.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        try {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            // Carries the resolved absolute path, which differs from the requested one when a
            // directory was given.
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.a(intent);

            // Published in the field before the transfer starts so a cancel arriving mid-download
            // can flag it.
            progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));
            HttpDownloader.download(
                fromUri,
                toFile,
                acceptHeader,
                unacceptableMimeTypes,
                progressTracker
            );
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Runs on every exit from the try, so the lock is let go whether the transfer
            // succeeded, failed or threw.
            if ((wl != null) && wl.isHeld()) {
                wl.release();
            }
        }
        return toFile;
    }

    private void broadcastCancelled(final String fromUri,
                                    final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Request extras go in first so the explicit EXTRA_FROM_URI below replaces any
            // same-named value copied from the request.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.a(intent);
    }

    private void broadcastError(final String fromUri,
                                final String errorMessage,
                                final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.a(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the run cancelled before teardown so a worker still transferring reports CANCELLED
        // instead of DOWNLOADED.
        this.cancelled = true;
        if (this.progressTracker != null) {
            this.progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a cancel request; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in fields, not locals, so onStartCommand can match cancel requests against the
        // running download.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((sourceUri == null) || (destinationPath == null)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloaded = downloadFile(
            sourceUri,
            destinationPath,
            acceptHeader,
            unacceptableMimeTypes,
            overwrite,
            intent
        );
        // Checked before the result, so a cancelled run broadcasts CANCELLED even if downloadFile
        // returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // Paths were checked above, so null here means downloadFile already broadcast the
        // IOException error.
        if (downloaded != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, sourceUri);
            i.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
            broadcastManager.a(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download does not apply to it.
                final boolean timestampOk = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
                // A cancel without a URI stops whatever is running; an empty URI matches nothing;
                // otherwise it must equal sourceUri. With a current timestamp of 500, a cancel
                // stamped 400 is ignored, while 500, 600 or 0 applies.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent still goes to the superclass, so it is queued like any request and
        // skipped by the early return in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener for HttpDownloader: broadcasts PROGRESS with downloaded and total byte counts until
     * flagged, and returns the cancelled flag from each onProgress call.
     */
    private final class ProgressTracker implements HttpDownloader.ProgressListener {

        /**
         * Own copy fixed at construction, unaffected when the outer sourceUri is overwritten by a
         * later request.
         */
        private String sourceUri;
        private Intent originalIntent;
        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressTracker(final String uri,
                        final Intent intent) {
            sourceUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2
            // MiB, and a total still at 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long downloadedBytes) {
            // Once flagged, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, sourceUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.a(intent);
            }
            return cancelled;
        }
        @Override
        public final void setTotalBytes(final long contentLength) {
            totalBytes = contentLength;
        }
    }
}
