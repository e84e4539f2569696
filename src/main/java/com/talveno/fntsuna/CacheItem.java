/*
 * Mutable per-key record of AudioCacheMap, starting with no file, unflagged, zero plays and READY.
 */
package com.talveno.fntsuna;

/**
 * One cached audio file.
 */
class CacheItem {
    enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** "" when there is no file. */
    String path = "";
    /** Set once the file is downloaded. */
    boolean flag;
    int playCount;
    State state = State.READY;

    /**
     * Returns a new instance on every call, so no caller can change one shared by others.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
