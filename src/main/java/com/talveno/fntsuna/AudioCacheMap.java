/*
 * Keeps one CacheItem per key in a HashMap guarded by the map's own lock. It persists them as a
 * binary file made of a format mark, a count and one record per item. Setters create items on
 * demand through item, so any setter makes isCached true, while readers never create items.
 * Listener callbacks and file deletions run outside the lock.
 */
package com.talveno.fntsuna;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by key (the source URI). The saver, loader and updater use it from their
 * worker threads, hence the synchronized item access.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String filename, boolean success);
    }

    /**
     * A single shared instance, so anything written through its setters is seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by save and checked first by load; a file that starts with any other value is
     * rejected.
     */
    private static final int FORMAT_MARK = 0x41434d31;

    /**
     * Each listener is read once into a local before use, so a concurrent change to null can't
     * cause a call on null.
     */
    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown key gets a new empty item that is stored, so later getters see it.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The item is changed under the lock, and the listener is told only after the lock is
     * released.
     */
    void setState(String key, CacheItem.State state) {
        item(key).state = state;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    void setPlayCount(String key, int count) {
        item(key).playCount = count;
    }

    /**
     * Only the field changes; no file on disk is touched.
     */
    void setPath(String key, String path) {
        item(key).path = path;
    }

    /** True when the key has an item, with a path or not. */
    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key reads as not downloaded, and no item is created for it.
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For a missing key the returned item is new and not stored, so any change made to it is
        // lost.
        return (item != null) ? item : CacheItem.empty();
    }

    /** The one folder where downloads go: the app's folder on external storage. */
    String getDirPath() {
        // Built from the package name, so the folder follows the class if it moves to another
        // package.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getAbsolutePath();
    }

    /**
     * A path named from the URI that no file and no other item uses yet; a taken name is
     * numbered: song.mp3, song-1.mp3, song-2.mp3 and so on.
     */
    synchronized String findFreePathForDownload(String uri) {
        String filename = URLUtil.guessFileName(uri, null, null);
        int dot = filename.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot as part of the name: ".ogg" gives base ".ogg" with
        // no extension, so the next candidate is ".ogg-1".
        String base = (dot > 0) ? filename.substring(0, dot) : filename;
        String extension = (dot > 0) ? filename.substring(dot) : "";
        File candidate = new File(getDirPath(), filename);
        // Both the disk and the other items count. A name another item holds for a file not yet on
        // disk is also skipped, but the uri's own item never blocks it.
        for (int n = 1; candidate.exists() || isPathUsed(candidate.getAbsolutePath(), uri); n++) {
            candidate = new File(getDirPath(), base + "-" + n + extension);
        }
        return candidate.getAbsolutePath();
    }

    /**
     * The caller holds the lock; the only caller is findFreePathForDownload.
     */
    private boolean isPathUsed(String path, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's items that this one lacks. Where both hold a key with different
     * files, the downloaded entry stays (this map's when both are) and the other file is deleted.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's lock is taken, so the two are never held together.
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            CacheItem their = entry.getValue();
            CacheItem dropped;
            synchronized (this) {
                CacheItem mine = items.get(key);
                if (mine == null) {
                    // The item object is now shared by both maps rather than copied.
                    items.put(key, their);
                    continue;
                }
                if (mine.path.equals(their.path)) {
                    continue;
                }
                // Example: if theirs is downloaded and mine isn't, theirs replaces mine and my
                // file is deleted. If both are downloaded, or neither is, mine stays and theirs is
                // deleted.
                if (their.flag && !mine.flag) {
                    items.put(key, their);
                    dropped = mine;
                } else {
                    dropped = their;
                }
            }
            File file = new File(dropped.path);
            // No callback happens for an item without a path or for a file that is already gone.
            if (dropped.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, dropped.path, deleted);
                }
            }
        }
    }

    /** Reads the items of a file written by save; a missing file throws FileNotFoundException. */
    void load(Context ctx, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)))) {
            if (in.readInt() != FORMAT_MARK) {
                throw new IOException(filename + " is not an audio cache file");
            }
            // Items read before a failing record stay in this map.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.playCount = in.readInt();
                // An unknown state name throws IllegalArgumentException, which the callers catch
                // alongside IOException.
                item.state = CacheItem.State.valueOf(in.readUTF());
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * The lock is held for the whole write, so setters wait and the file matches a single state of
     * the map.
     */
    synchronized void save(Context ctx, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                ctx.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT_MARK);
            // The field order below must match load exactly; writeUTF throws
            // UTFDataFormatException for a string that encodes to more than 65535 bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.flag);
                out.writeInt(item.playCount);
                out.writeUTF(item.state.name());
            }
        }
    }
}
