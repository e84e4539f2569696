/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread, in the foreground. It finds
 * the cache map registered for the named file or loads one from disk, marks the key as downloaded
 * at the given path, saves the file and registers the map. An intent with the action
 * BROADCAST_PREFIX plus SAVED, CANCELLED or ERROR, carrying all the request's extras, is passed to
 * the LocalBroadcastManager's a.
 */
package com.talveno.fntsuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file's map, and saves the file.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.talveno.fntsuna.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.talveno.fntsuna.AudioCacheUpdater.broadcast.";

    /** Set by onDestroy on the main thread and read on the worker thread, hence volatile. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before the foreground starts and produces no result intent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.talveno.fntsuna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talveno.fntsuna.extra.KEY");
        String path = intent.getStringExtra("com.talveno.fntsuna.extra.PATH");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // A map read from disk here is registered after the save, so later lookups reuse it.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts empty.
                }
            }
            // Checked after the load but before any change, so a cancelled request leaves both the
            // map and the file as they were.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setPath(key, path);
                map.setFlag(key, true);
                // setState also notifies the map's statusListener, which a map freshly loaded here
                // doesn't have.
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);
                AudioCacheService.registerCacheMap(filename, map);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra is copied, so the receiver can match the result to its file, key and path.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).a(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
