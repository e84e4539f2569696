/*
 * Holds a playlist's id, name, ordered AudioItem list and playback point (track index, position in
 * the track, play state), and converts it to and from two other forms. PlaylistFile copies those
 * values and reads or writes them in a binary stream headed by a format mark. PlaylistExpander
 * builds a Playlist from parallel string arrays. Both keep a volatile state that the main thread
 * may set to cancelled, and they check it before each item so that a long load stops early.
 */
package com.talveno.fntsuna;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks in order and where playback stands in them.
 */
class Playlist {
    final String id;
    final String name;
    /** Origin time in milliseconds. */
    long timestamp;
    int trackIndex;
    long trackPosition;
    int playState;
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // New playlists take the current time, and the copying constructor below overwrites it
        // with the stored one.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * ctx is not used; every value, including the stored timestamp, comes from the file object.
     * The items are added to this playlist's own list, but the AudioItem objects themselves are
     * shared.
     */
    Playlist(PlaylistFile file, Context ctx) {
        this(file.id, file.name);
        timestamp = file.timestamp;
        trackIndex = file.trackIndex;
        trackPosition = file.trackPosition;
        playState = file.playState;
        items.addAll(file.items);
    }

    /**
     * A playlist as stored in a file: a format mark, then the playlist's values and its items.
     */
    static final class PlaylistFile {
        enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written first by save and checked first by load; a stream whose first int differs is
         * rejected.
         */
        private static final int FORMAT_MARK = 0x504c5331;

        /** Written from the main thread to cancel, hence volatile. */
        volatile LoadState state;
        long timestamp;
        private String id;
        private String name;
        private int trackIndex;
        private long trackPosition;
        private int playState;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistFile() {
        }

        /**
         * Takes a snapshot of the values; items added to the playlist later are not written by
         * save. state stays null until load runs.
         */
        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            timestamp = playlist.timestamp;
            trackIndex = playlist.trackIndex;
            trackPosition = playlist.trackPosition;
            playState = playlist.playState;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A file without the format mark ends FAILED; a file cut short throws. A missing file
         * throws FileNotFoundException.
         */
        void load(Context ctx, String filename) throws IOException {
            // LOADING is set before the file is opened, so a cancel written before this call is
            // overwritten and does not stop this load.
            state = LoadState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)))) {
                // The mark is checked before any field is read, so a foreign file leaves every
                // field as it was.
                if (in.readInt() != FORMAT_MARK) {
                    state = LoadState.FAILED;
                    return;
                }
                // Fields are read in exactly the order save writes them, so a change to one method
                // must be made to the other.
                id = in.readUTF();
                name = in.readUTF();
                timestamp = in.readLong();
                trackIndex = in.readInt();
                trackPosition = in.readLong();
                playState = in.readInt();
                // A negative count reads no items; a count larger than the items present throws
                // EOFException at the first missing string.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // On a cancel the items read so far are kept and state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            // A cancel that arrives after the last item still wins, leaving state CANCELLED rather
            // than DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Writes the layout that load reads; the caller owns the stream and must flush or close
         * it. writeUTF throws on null, so the id, the name and every item field must be non-null.
         */
        void save(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT_MARK);
            out.writeUTF(id);
            out.writeUTF(name);
            out.writeLong(timestamp);
            out.writeInt(trackIndex);
            out.writeLong(trackPosition);
            out.writeInt(playState);
            out.writeInt(items.size());
            for (AudioItem item : items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Builds a playlist from parallel string arrays, one item per file.
     */
    static final class PlaylistExpander {
        enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /** Written from the main thread to cancel, hence volatile. */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Playback values the caller sets before expand; they are copied into the new playlist.
         */
        public long timestamp;
        public long trackPosition;
        public int trackIndex;
        public int playState;
        private final String id;
        private final String name;
        private Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        Playlist getPlaylist() {
            return playlist;
        }

        /** Stops at the first item after a cancel, leaving no playlist. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call leaves state CANCELLED and no new playlist built.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.EXPANDING;
            Playlist expanded = new Playlist(id, name);
            expanded.timestamp = timestamp;
            expanded.trackIndex = trackIndex;
            expanded.trackPosition = trackPosition;
            expanded.playState = playState;
            // The length of files sets the item count; each other array must be at least as long,
            // or the read throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Returning here drops the partly built playlist, so getPlaylist returns
                    // whatever was stored before.
                    return this;
                }
                expanded.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // The playlist is kept even when a cancel comes after the last item; only state tells
            // the caller that it was cancelled.
            playlist = expanded;
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }
    }
}
