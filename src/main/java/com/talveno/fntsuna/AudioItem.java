/*
 * Immutable track record; the screen shows its title, resolves its file and puts its description
 * in the info dialog.
 */
package com.talveno.fntsuna;

/**
 * One track of a playlist.
 */
class AudioItem {
    /** The URL or path of the track's audio. */
    final String file;
    final String title;
    final String description;
    /** The mnemonic of the track's type. */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
