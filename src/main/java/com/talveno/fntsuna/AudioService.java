/*
 * Holds the shared playlist in a volatile static field. Loading sets it, and expanding clears it
 * only while it still refers to the replaced playlist.
 */
package com.talveno.fntsuna;

/**
 * Playback is not part of this app; this keeps only the playlist that playback would use.
 */
class AudioService {

    static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist replaces the old one, which playback stops using. */
    static void playlistExpanded(Playlist oldPlaylist) {
        // Compared by reference, so a different playlist set in the meantime is kept.
        if (playlist == oldPlaylist) {
            playlist = null;
        }
    }
}
