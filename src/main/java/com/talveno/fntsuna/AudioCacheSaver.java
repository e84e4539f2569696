/*
 * Saves a registered cache map on the IntentService worker thread while running in the foreground
 * with the shared notification. It looks up the map in AudioCacheService by file name and writes
 * it with AudioCacheMap.save. It then leaves the foreground and passes an intent to the
 * LocalBroadcastManager's a, with an action of BROADCAST_PREFIX plus SAVED, CANCELLED or ERROR.
 */
package com.talveno.fntsuna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.talveno.fntsuna.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.talveno.fntsuna.extra.FILENAME";

    /** Set by onDestroy on the main thread and read on the worker thread, hence volatile. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's workers, on the cache service's channel. */
    static Notification notification(Context ctx) {
        // AudioCacheUpdater shows this same notification under the same id.
        return new NotificationCompat.Builder(ctx, "audio_cache")
                .setContentTitle(ctx.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        startForeground(R.id.audio_cache_notification, notification(this));
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A cancel seen here skips the save entirely; once save has started it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Passing true also removes the notification.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).a(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
