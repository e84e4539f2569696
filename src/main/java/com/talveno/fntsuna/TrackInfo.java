/*
 * Reads artist, album and year from an audio file or stream with MediaMetadataRetriever and
 * returns them as an immutable value, or null when the source cannot be read. The retriever is
 * released on every path.
 */
package com.talveno.fntsuna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, read from its audio.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the audio at a path or URL; null when they cannot be read. */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            // Each tag is null when the source lacks it, so a TrackInfo from a successful read may
            // still hold null fields.
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // A source that the retriever rejects with a runtime exception ends as null, while
            // other errors pass to the caller.
            return null;
        } finally {
            // release may throw too, and ignoring that keeps the result already chosen.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing more to free.
            }
        }
    }
}
