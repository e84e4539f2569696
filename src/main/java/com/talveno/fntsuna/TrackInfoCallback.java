/*
 * Lets a caller receive a TrackInfo from a tag read without running the read itself.
 */
package com.talveno.fntsuna;

interface TrackInfoCallback {
    /** info is null when the tags cannot be read. */
    void onTrackInfo(TrackInfo info);
}
