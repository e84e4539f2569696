/*
 * Immutable outcome of AudioResultTask, which produces only code 0 with the track's file and -1
 * with a saved page.
 */
package com.talveno.fntsuna;

/**
 * What resolving a track gave: where its audio, or the page served in its place, is.
 */
class AudioResult {
    final String path;
    /** 0: audio; negative: no audio. */
    final int code;

    AudioResult(String path, int code) {
        this.path = path;
        this.code = code;
    }
}
