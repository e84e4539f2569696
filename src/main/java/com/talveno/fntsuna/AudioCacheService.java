/*
 * Runs a background service that downloads audio files into a cache directory and keeps an
 * AudioCacheMap of their paths, flags and states, saving and loading that map through separate
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive through onStartCommand actions or
 * the AudioCacheApi methods; download starts a FileDownloader and enters the foreground, and
 * FileDownloaderReceiver turns that service's broadcasts into map state changes, notification
 * progress and AudioCache.broadcast intents. activeDownloads and pendingDownloads pair each
 * started download with its completion event, and when a completion brings the count to zero the
 * map is saved if it changed since the last SAVED and the foreground ends. A static
 * filename-to-map registry lets saves, loads and merges find maps by file name, while
 * savingFilename and loadingFilename keep a second save or load of the same file from starting
 * while one is running.
 */
package com.talveno.fntsuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Service that downloads audio files and keeps a cache map of them. */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * One receiver per helper service; each is created and registered in onCreate only while null,
     * and unregistered and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Names of the file being saved and the file being loaded; both are "" when idle, are set by
     * startSavingMap and loadFile, and are cleared when a matching result event arrives, so events
     * carrying other names are ignored.
     */
    private String savingFilename, loadingFilename;

    /**
     * Number of download requests holding the foreground notification; download raises it, and
     * each completion path or endUnstartedDownload lowers it, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads that were started or reported as downloading; kept null rather than empty,
     * so the null check in isPending short-circuits and addPending recreates the set on demand.
     */
    private Set<String> pendingDownloads;

    /**
     * Built lazily by getNotificationBuilder and then reused, so every progress update edits the
     * same builder under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set in onCreate; every outgoing AudioCache.broadcast intent and every receiver registration
     * goes through it, so none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager cacheBroadcaster;

    /**
     * lastChangeTime is stamped on each item status change and after loads or merges,
     * lastSavedTime on a matching SAVED, and hasChanged compares the two. Both start at 0, so
     * nothing counts as changed before the first stamp.
     */
    private long lastChangeTime, lastSavedTime;

    /**
     * Name of the cache file the active cacheMap belongs to; download tags each request with it,
     * and FileDownloaderReceiver compares against it. It stays empty until switchFile sets it, and
     * while empty saveIfChanged starts nothing.
     */
    String currentFilename = "";
    /**
     * A file to load once the running save finishes; the saver receiver loads and clears it, and
     * loadFile clears it when that same name is loaded directly.
     */
    private String pendingFilename = "";

    /**
     * Turns a map's delete result into a DELETED intent on success, or an ERROR intent whose
     * message fills R.string.unable_to_delete_file with the file name.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDelete(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }

    };

    /**
     * Created at construction with only the delete listener; onCreate attaches the status listener
     * and replaces this map if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /* AudioCacheApi */

    private AudioCacheApi.StatusListener listener;
    /**
     * Attached as statusListener to every map this service adopts, so each state change marks the
     * data as changed for saveIfChanged and is broadcast before the optional external listener
     * runs.
     */
    private AudioCacheApi.StatusListener cacheItemListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChange(String key, CacheItem.State state) {

            // This stamp is what lets hasChanged return true, so the save after the last download
            // finishes actually runs.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast a status change
            Intent intent = new Intent();
            intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, for example DOWNLOADED, next to the item key in
            // the FILE extra.
            intent.putExtra("com.talveno.fntsuna.extra.STATUS", state.name());
            intent.putExtra("com.talveno.fntsuna.extra.FILE", key);
            cacheBroadcaster.a(intent);
            if (listener != null) listener.onStatusChange(key, state);

        }
    };

    /**
     * Static, so the registry outlives a single service instance and is shared by every instance
     * in the process; it is created lazily as a ConcurrentHashMap so several threads can use it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stores the map under filename, or removes the entry when cacheMap is null; a null or empty
     * filename does nothing, which also keeps null keys out of the ConcurrentHashMap, since it
     * rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Writes a notfound_<filename> flag set to true into the private preferences file named after
     * this class's simple name; apply() writes it asynchronously. A null or empty filename writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false; an empty filename returns false
     * without reading preferences. The filename must not be null, since length() is called on it
     * directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Generic error intent with an empty FILE extra and no ERROR_MESSAGE, used where no message is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FILE", "");
        cacheBroadcaster.a(intent);
    }

    /**
     * Error intent that carries both the item key or file name and a readable message.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.talveno.fntsuna.extra.FILE", filename);
        cacheBroadcaster.a(intent);
    }

    /**
     * Example: a change stamped at 5000 ms against a save at 4000 ms gives true; a SAVED arriving
     * at 6000 ms makes it false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * LOADED and CANCELLED put the cache file name in FILENAME, unlike the item events, which use
     * FROM_URI and TO_PATH.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FILENAME", filename);
        cacheBroadcaster.a(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FILENAME", filename);
        cacheBroadcaster.a(intent);
    }

    /**
     * DOWNLOADED and DELETED both carry the item key as FROM_URI and the file path as TO_PATH.
     */
    final void broadcastDownloaded(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
        intent.putExtra("com.talveno.fntsuna.extra.TO_PATH", filename);
        cacheBroadcaster.a(intent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
        intent.putExtra("com.talveno.fntsuna.extra.TO_PATH", filename);
        cacheBroadcaster.a(intent);
    }

    /**
     * The three setters forward to the active map and do nothing while it is null, as after
     * onDestroy.
     */
    @Override
    public final void setItemPlayCount(String key, int count) {
        if (cacheMap != null) cacheMap.setPlayCount(key, count);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    /**
     * Saves the active map under filename; startSavingMap decides whether a save actually starts.
     */
    final void startSaving(String filename) {
        startSavingMap(filename, cacheMap);
    }

    /**
     * Registers the map in the static registry and then starts AudioCacheSaver as a foreground
     * service carrying only the file name, so the map can be found by that name. Nothing happens
     * for a null or empty name, a null map, or a name already being saved, so repeated saves of
     * one file collapse into one run until its result arrives.
     */
    private void startSavingMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.talveno.fntsuna.extra.FILENAME", filename);
            this.savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading; the result reaches
     * AudioCacheLoaderReceiver. Loading a name also clears it as pendingFilename, so it is not
     * loaded a second time after a save.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talveno.fntsuna.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Makes filename the active cache file. With no registered map, a fresh map is created,
     * registered and loaded from the file; otherwise the registered map takes both listeners and,
     * when clean is true and it differs from the active map, has merge called on it with the
     * active map. Example: active A, registered B, clean true gives B.merge(A) and cacheMap = B.
     */
    final void switchFile(String filename, boolean clean) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Create a new cache map
            cacheMap = new AudioCacheMap(cacheMapListener);
            // A new map only needs the status listener here, since its constructor already
            // received the delete listener.
            cacheMap.statusListener = cacheItemListener;
            registerCacheMap(filename, cacheMap);
            // And load it
            loadFile(filename);
        } else {
            // Switch everything
            map.deleteListener = cacheMapListener;
            map.statusListener = cacheItemListener;

            if (clean && cacheMap != null && map != cacheMap) {
                // Merge cache maps
                map.merge(cacheMap);
            }
            // Switch maps
            cacheMap = map;
        }
        // Set on both paths, so later downloads are tagged with this name.
        currentFilename = filename;
    }

    /**
     * Uses the audio_cache channel that onCreate creates on Android O and later; setOnlyAlertOnce
     * keeps repeated progress updates from alerting again, and setOngoing stops the user from
     * dismissing it while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, because completions reset it to null once empty; adding a key
     * twice leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Receives FileDownloader broadcasts for downloads in the process. An event is applied to the
     * active map when its AUDIO_CACHE_FILENAME extra equals currentFilename, which download sets,
     * or when the active map's isDownloaded accepts the key; DOWNLOADED events tagged with another
     * file are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.talveno.fntsuna.extra.AUDIO_CACHE_FILENAME");
            // fromSave is false for a request tagged with a different cache file, for example one
            // started before switchFile changed currentFilename.
            boolean fromSave = filename != null && filename.equals(currentFilename);

            if ("com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromSave || cacheMap.isDownloaded(key)) {
                        String filePath = intent.getStringExtra("com.talveno.fntsuna.extra.TO_PATH");
                        // Adding the key to pendingDownloads here means the later DOWNLOADED,
                        // CANCELLED or ERROR for it lowers activeDownloads.
                        cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, filePath);
                    }
                }

            }

            if ("com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
                String filePath;
                if (key != null && key.length() > 0) {
                    if (fromSave || cacheMap.isDownloaded(key)) {

                        filePath = intent.getStringExtra("com.talveno.fntsuna.extra.TO_PATH");
                        // The item is flagged and set DOWNLOADED on the active map; delete later
                        // resets both the flag and the state.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);

                        // The autoplay PendingIntent is sent only once the file is complete; a
                        // PendingIntent that was cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.talveno.fntsuna.extra.AUTOPLAY", false)) {
                            // Send the autoplay PendingIntent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.talveno.fntsuna.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) try { pendingIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }

                        // doProgress must be read before the key leaves pendingDownloads, since
                        // isPending returns false afterwards.
                        boolean doProgress = fromSave || isPending(key);
                        if (pendingDownloads != null) {
                            // Remove from pending downloads
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        // Example: with two downloads running, activeDownloads is 2; the first
                        // DOWNLOADED lowers it to 1 and keeps the foreground, the second lowers it
                        // to 0, saves the map if it changed and removes the notification.
                        if (doProgress) {
                            // Progress internal count
                            activeDownloads--;
                            // Clamping at 0 keeps a surplus completion event from driving the
                            // count negative, which would hold off the next stopForeground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another cache file, AudioCacheUpdater is started
                    // with the original extras plus the file name, key and path, and nothing
                    // starts if any of those three is null or empty. AudioCacheUpdaterReceiver
                    // handles that service's SAVED, CANCELLED and ERROR broadcasts.
                    if (!fromSave) {
                        filePath = intent.getStringExtra("com.talveno.fntsuna.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent updateIntent = new Intent("com.talveno.fntsuna.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // putExtras means the updater intent also carries the AUTOPLAY flag
                            // and AUTOPLAY_INTENT from the downloader event.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.talveno.fntsuna.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.talveno.fntsuna.extra.KEY", key);
                            updateIntent.putExtra("com.talveno.fntsuna.extra.PATH", filePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }

            }

            if ("com.talveno.fntsuna.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromSave || cacheMap.isDownloaded(key)) {

                        // Missing byte counts default to 0; setProgress takes ints, so both longs
                        // are cast, and values up to Integer.MAX_VALUE pass through unchanged.
                        long currentBytes = intent.getLongExtra("com.talveno.fntsuna.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.talveno.fntsuna.extra.TOTAL_BYTES", 0);
                        String shownName = intent.getStringExtra("com.talveno.fntsuna.extra.TO_PATH");
                        // Only the last path segment is shown: /x/music/song.mp3 becomes song.mp3;
                        // with no slash a backslash is tried, so a\b.ogg becomes b.ogg, and a name
                        // with neither separator is shown whole.
                        if (shownName == null) shownName = "";
                        else {
                            int separatorIndex = shownName.lastIndexOf('/');
                            if (separatorIndex < 0) separatorIndex = shownName.lastIndexOf('\\');
                            if (separatorIndex >= 0) shownName = shownName.substring(separatorIndex + 1);
                        }

                        Notification notify = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress(
                                        (int) totalBytes,
                                        (int) currentBytes,
                                        false)
                                .build();
                        // Uses the same id as startForeground in download, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }

                }

            }

            // CANCELLED and ERROR set the item state and then run the same pending and counter
            // bookkeeping as DOWNLOADED, but nothing is passed to AudioCacheUpdater.
            if ("com.talveno.fntsuna.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromSave || cacheMap.isDownloaded(key)) {

                        cacheMap.setState(key, CacheItem.State.CANCELLED);
                        boolean doProgress = fromSave || isPending(key);
                        if (pendingDownloads != null) {
                            // Remove from pending downloads
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (doProgress) {
                            // Progress internal count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

            }

            if ("com.talveno.fntsuna.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fromSave || cacheMap.isDownloaded(key)) {

                        cacheMap.setState(key, CacheItem.State.ERROR);

                        // A non-empty ERROR_MESSAGE is passed on with the key; otherwise the
                        // generic error intent is sent.
                        String errorMessage = intent.getStringExtra("com.talveno.fntsuna.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Let client know about the error
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else broadcastError();

                        boolean doProgress = fromSave || isPending(key);
                        if (pendingDownloads != null) {
                            // Remove from pending downloads
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (doProgress) {
                            // Progress internal count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

            }

        }

    }

    private void broadcastDownloading(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
        intent.putExtra("com.talveno.fntsuna.extra.TO_PATH", filename);
        cacheBroadcaster.a(intent);
    }

    /**
     * Returns true when the key is already pending, the file is already cached, or a
     * FileDownloader was started; false when no map is active, the uri is empty or there is no
     * network. After the pending check, the count is raised and the foreground entered before any
     * other check, so each path that starts no FileDownloader returns through endUnstartedDownload
     * to rebalance.
     */
    public final boolean download(String uri, boolean force, boolean autoplay, PendingIntent pendingIntent) {
        // Already pending?
        if (isPending(uri)) return true;

        // Set up a foreground process
        Notification notify = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted after the pending early return, so a repeated request for a running download is
        // not counted twice.
        activeDownloads++;

        // The id matches the one used by PROGRESS updates, so those edit this notification.
        startForeground(R.id.audio_download_notification, notify);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without force, a cached item whose file still exists is set READY and reported as
            // ALREADY_IN_CACHE rather than downloaded again; a cached entry whose file is gone
            // goes on to a new download.
            if (!force && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.State.READY);
                    // Let the UI know we've already downloaded the file
                    Intent intent = new Intent();
                    intent.setAction("com.talveno.fntsuna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
                    intent.putExtra("com.talveno.fntsuna.extra.TO_PATH", path);
                    cacheBroadcaster.a(intent);
                    return endUnstartedDownload(true);
                }
            }
            // Checked after the cache test, so cached files are still reported while offline.
            if (!NetworkUtils.isAvailable()) return endUnstartedDownload(false);
            // QUEUED here; the DOWNLOADING event from FileDownloader later moves the item to
            // DOWNLOADING.
            cacheMap.setState(uri, CacheItem.State.QUEUED);
            // Get path
            String dirPath = cacheMap.getDirPath();
            File dir = new File(dirPath);
            // mkdirs also creates any missing parent directories.
            if (!dir.exists()) dir.mkdirs();
            // The chosen path is stored on the item before the intent reads it back with getPath,
            // so the map and the downloader use one path.
            String freePath = cacheMap.findFreePathForDownload(uri);
            cacheMap.setPath(uri, freePath);
            // File to be downloaded
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
            intent.putExtra("com.talveno.fntsuna.extra.TO_PATH",
                    cacheMap.getPath(uri));
            intent.putExtra("com.talveno.fntsuna.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.talveno.fntsuna.extra.AUTOPLAY", autoplay);
            // This tag is what makes fromSave true in FileDownloaderReceiver for as long as
            // currentFilename stays the same.
            intent.putExtra("com.talveno.fntsuna.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.talveno.fntsuna.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) intent.putExtra("com.talveno.fntsuna.extra.AUTOPLAY_INTENT", pendingIntent);

            // Do not overwrite
            intent.putExtra("com.talveno.fntsuna.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.talveno.fntsuna.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);
            // Marked pending after startService, so the completion event for this key lowers
            // activeDownloads.
            addPending(uri);
            return true;

        }
        else return endUnstartedDownload(false);
    }

    /**
     * Undoes download's foreground start for a request that starts no download, so no completion
     * event will lower the counter.
     */
    private boolean endUnstartedDownload(boolean result) {
        // Example: with no other downloads the count goes from 1 to 0 and stopForeground(true)
        // removes the notification; with others running it only drops by one and the foreground
        // stays.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() while no map is active, for example after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        else return CacheItem.empty();
    }

    /**
     * A plain download: no forced refresh, no autoplay and no PendingIntent.
     */
    public final boolean downloadNoOverwrite(String url) {
        return download(url, false, false, null);
    }

    public final boolean isDownloaded(String filename) {
        if (cacheMap != null) return cacheMap.isDownloaded(filename);
        else return false;
    }

    public final boolean isCachedItem(String filename) {
        if (cacheMap != null) return cacheMap.isCached(filename);
        else return false;
    }

    /**
     * Returns an empty string, not null, while no map is active.
     */
    public final String getFilePath(String filename) {
        if (cacheMap != null) return cacheMap.getPath(filename);
        else return "";
    }

    /**
     * Returns true when a cached item was handled, whether FileDeleteTask removes its file
     * asynchronously or the file was already missing; false with no map, an empty name, no network
     * or an uncached name. So true does not mean the file is gone; the outcome arrives later as a
     * DELETED or ERROR intent.
     */
    public final boolean delete(final String filename) {
        if (cacheMap != null) {
            if (filename != null && filename.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (cacheMap.isCached(filename)) {
                        final String path = cacheMap.getPath(filename);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFile(boolean deleted) {
                                        // Runs when the deletion task finishes; on success the
                                        // flag is cleared and the item returns to READY before
                                        // DELETED is sent.
                                        if (deleted) {
                                            // Reset flag
                                            cacheMap.setFlag(filename, false);
                                            // Reset state
                                            cacheMap.setState(filename, CacheItem.State.READY);
                                            // Let the client know we've deleted it
                                            broadcastDeleted(filename, path);
                                        } else {
                                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }

                                }).execute(path);
                                return true;

                            } else {
                                // Reset flag
                                cacheMap.setFlag(filename, false);
                                // Reset state
                                cacheMap.setState(filename, CacheItem.State.READY);
                            }
                        }
                        // Also reached when the file was already missing, which resets the item
                        // without a broadcast, and when the stored path is empty, which changes
                        // nothing.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* Service implementation */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because the receivers registered below and every broadcast helper use
        // it.
        cacheBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this replaces it only when it is null or
        // the shared EMPTY instance; the status listener is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.statusListener = cacheItemListener;

        // Each receiver is created only while still null and is registered through the local
        // broadcast manager, so it only gets broadcasts sent within this app's process.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talveno.fntsuna.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talveno.fntsuna.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talveno.fntsuna.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntsuna.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) cacheBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talveno.fntsuna.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                cacheBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-progress names here lets the first save and the first load of
                // any file start.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talveno.fntsuna.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                cacheBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talveno.fntsuna.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.talveno.fntsuna.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                cacheBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper broadcast reaches the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            cacheBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            cacheBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs before cacheMap is cleared; startSavingMap registers the map under
        // currentFilename, so it stays reachable by name after the field is nulled.
        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save; an empty
     * currentFilename makes startSavingMap skip.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSavingMap(currentFilename, cacheMap);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; the intent and its action are used without a null check, so
     * every start must carry an action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are waiting.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.talveno.fntsuna.AudioCache.action.START")) {

            // Nothing to do
        }

        else if (action.equals("com.talveno.fntsuna.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing FILENAME falls back to currentFilename; if both are empty,
            // startSaving starts nothing.
            String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
            // Use current file name if there was nothing set in the intent
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED makes the save depend on hasChanged; without it the save is
            // requested whether or not anything changed.
            if (!intent.getBooleanExtra("com.talveno.fntsuna.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                startSaving(filename);
            }

        }

        else if (action.equals("com.talveno.fntsuna.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
            // Use current file name if there was nothing set in the intent
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }

        else if (action.equals("com.talveno.fntsuna.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.talveno.fntsuna.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
            // The OVERWRITE extra becomes force, which skips the already-cached check.
            boolean force = intent.getBooleanExtra("com.talveno.fntsuna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talveno.fntsuna.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.talveno.fntsuna.extra.AUTOPLAY_INTENT");
            download(uri, force, autoplay, pendingIntent);
        }

        else if (action.equals("com.talveno.fntsuna.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.talveno.fntsuna.extra.FROM_URI");
            // The boolean result is dropped here; the outcome is reported only by broadcast.
            delete(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /* Saver receiver */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each saver event is applied only when its FILENAME matches savingFilename, so events for
         * other or stale saves are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talveno.fntsuna.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChanged false until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    // Let everyone know the file has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.talveno.fntsuna.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.talveno.fntsuna.extra.FILENAME", filename);
                    cacheBroadcaster.a(savedIntent);
                    // Reset
                    savingFilename = "";

                    // A waiting file is loaded after every save outcome, whether SAVED, CANCELLED
                    // or ERROR, so a load queued behind a save is not lost when the save fails.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // There is a pending file name
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Raise an event
                    broadcastCancelled(filename);
                    // Reset
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // There is a pending file name
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Let everyone know it didn't work
                    broadcastError();
                    // Reset
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // There is a pending file name
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /* Loader receiver */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader results in two modes: with MERGE_AND_DELETE the loaded file is folded
         * into the active map and then deleted; without it, a load of currentFilename activates
         * that file's map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talveno.fntsuna.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode ignores a load of the current file itself, and does nothing when
                    // no map is registered under the loaded name.
                    if (intent.getBooleanExtra("com.talveno.fntsuna.extra.MERGE_AND_DELETE", false)) {
                        // We are not dealing with the cache map of the current file, we are merging with it
                        if (!filename.equals(currentFilename)) {
                            // Get the cache map loaded from the given file
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Set listeners
                                map.deleteListener = cacheMapListener;
                                map.statusListener = cacheItemListener;
                                // merge is called on the loaded map with the active one, and then
                                // the loaded map becomes active. Example: active A for the current
                                // file, loaded B for an old file gives B.merge(A) and cacheMap =
                                // B; B stays registered under both names until the old name is
                                // removed below.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Make sure the cache maps hash map has the current file's data as well
                                registerCacheMap(currentFilename, cacheMap);
                                // Delete file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file we have just merged with the current
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFile(boolean deleted) {
                                            // Nothing to do once the merged file is deleted
                                        }

                                    }).execute(path);
                                }
                                // Flag filename as not found
                                markNotFound(AudioCacheService.this, filename);
                                // Remove from cache hash map as well
                                if (cacheMaps != null) cacheMaps.remove(filename);
                                // The merged map counts as changed, so the next saveIfChanged
                                // writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }

                    } else {
                        // Switch to the current cache map
                        if (filename.equals(currentFilename)) {
                            // With clean true, switchFile adopts the map registered under this
                            // name and calls merge on it with the previous active map when the two
                            // differ.
                            switchFile(filename, true); // Equals currentFilename
                            // Reset
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Mark the cache map as changed
                            lastChangeTime = System.currentTimeMillis();
                            // Let everyone know the file has been loaded
                            broadcastLoaded(filename);
                            // Cleared only on this path; merge-mode loads leave loadingFilename as
                            // it was.
                            loadingFilename = "";
                        }
                    }
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Raise an event
                    broadcastCancelled(filename);
                    // Reset
                    loadingFilename = "";
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");
                // In merge mode a missing file is recorded so isNotFound reports it later, without
                // an error broadcast; otherwise only the file being loaded raises an error.
                if (intent.getBooleanExtra("com.talveno.fntsuna.extra.MERGE_AND_DELETE", false)) {
                    // Flag filename as not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Let everyone know it didn't work
                    broadcastError();
                    // Reset
                    loadingFilename = "";
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.talveno.fntsuna.extra.FILENAME");

                // Merge-mode errors are ignored; a normal load error is reported only for the file
                // being loaded.
                if (!intent.getBooleanExtra("com.talveno.fntsuna.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    // Let everyone know it didn't work
                    broadcastError();
                    // Reset
                    loadingFilename = "";
                }

            }

        }

    }

    /* Updater receiver */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Finishes downloads that FileDownloaderReceiver passed to AudioCacheUpdater because they
         * were tagged with another cache file; only SAVED sends the autoplay PendingIntent and the
         * DOWNLOADED broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talveno.fntsuna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.talveno.fntsuna.extra.PATH");

                    // The AUTOPLAY extras are read from the updater's broadcast, not from the
                    // original downloader event.
                    if (intent.getBooleanExtra("com.talveno.fntsuna.extra.AUTOPLAY", false)) {
                        // Send the autoplay PendingIntent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.talveno.fntsuna.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }

                    // Read before removal, as in FileDownloaderReceiver; a key that is not pending
                    // still gets the DOWNLOADED broadcast but leaves activeDownloads unchanged.
                    boolean doProgress = isPending(key);
                    if (pendingDownloads != null) {
                        // Remove from pending downloads
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    if (doProgress) {
                        // Progress internal count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            else if ("com.talveno.fntsuna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only pending keys are cleared and counted here; no item state changes and
                    // nothing is broadcast.
                    if (isPending(key)) {

                        boolean doProgress = isPending(key);
                        if (pendingDownloads != null) {
                            // Remove from pending downloads
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (doProgress) {
                            // Progress internal count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }

            else if ("com.talveno.fntsuna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.talveno.fntsuna.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Same bookkeeping as CANCELLED: the key leaves pendingDownloads and the count
                    // drops, with a save and the end of the foreground at zero.
                    if (isPending(key)) {

                        boolean doProgress = isPending(key);
                        if (pendingDownloads != null) {
                            // Remove from pending downloads
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (doProgress) {
                            // Progress internal count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }
    }

}
