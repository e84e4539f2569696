/*
 * Handles each request on the IntentService worker thread. It reads the named file into a fresh
 * AudioCacheMap and, unless the service is being destroyed, registers the map with
 * AudioCacheService. The outcome word is appended to BROADCAST_PREFIX to form the action of an
 * intent; the intent carries the file name and the merge flag and is passed to the
 * LocalBroadcastManager's a.
 */
package com.talveno.fntsuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.talveno.fntsuna.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.talveno.fntsuna.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.talveno.fntsuna.extra.MERGE_AND_DELETE";

    /** Set by onDestroy on the main thread and read on the worker thread, hence volatile. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a null or empty name, or for a file that can't be read or parsed.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.load(this, filename);
                // Checked only after the whole file is read; a cancelled load discards the map
                // without registering it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is not used here, only handed back with the result; when it is absent it
        // is false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).a(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
