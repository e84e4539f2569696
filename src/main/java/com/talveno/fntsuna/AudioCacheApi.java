/*
 * Declares the setters a cache client uses for an item's play count, flag and state, plus a
 * listener told of each state change.
 */
package com.talveno.fntsuna;

/**
 * What a client of the audio cache can set on its items.
 */
interface AudioCacheApi {

    interface StatusListener {
        void onStatusChange(String key, CacheItem.State state);
    }

    void setItemPlayCount(String key, int count);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.State state);
}
