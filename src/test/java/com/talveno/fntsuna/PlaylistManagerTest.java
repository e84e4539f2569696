/*
 * Runs Audio466825_PlaylistManager's intents through Host.handle and checks the local broadcasts
 * and the status they carry. It also checks the current playlist, reached through the manager's
 * static getter and setter. Expand fills that playlist from string-array resources and saves it,
 * save writes it under a file name in app storage, and load reads a saved file back into it.
 * Failed loads end in PLAYLIST_NOT_LOADED, other failures in ERROR, and EXTRA_STATUS names the
 * reason in both cases. Because the current playlist is reached statically, each test clears it
 * first.
 */
package com.talveno.fntsuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All five manager actions go into one list, so a test can assert the full order of outcomes.
     */
    private final List<Intent> broadcasts = Host.record(Audio466825_PlaylistManager.ACTION_PLAYLIST_LOADED,
            Audio466825_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio466825_PlaylistManager.ACTION_PLAYLIST_SAVED,
            Audio466825_PlaylistManager.ACTION_PLAYLIST_EXPANDED, Audio466825_PlaylistManager.ACTION_ERROR);
    private final Application app = Host.app();

    /**
     * The current playlist is set through a static method and can outlive a test instance, so a
     * playlist from an earlier test would otherwise leak in.
     */
    @Before
    public void noCurrentPlaylist() {
        Audio466825_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * EXTRA_FILENAME is the saved file's name in app storage; the tests reach the same file
     * through getFileStreamPath.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, app, Audio466825_PlaylistManager.class);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Expands from four parallel string arrays and asks for a save afterwards, which is why one
     * expand gives both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
     */
    private Intent expand(String filename) {
        Intent intent = intent(Audio466825_PlaylistManager.ACTION_EXPAND, filename);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private String[] files(Playlist playlist) {
        return playlist.items.stream().map(item -> item.file).toArray(String[]::new);
    }

    /**
     * Status of the newest broadcast, so tests that don't clear the list still read the latest
     * outcome.
     */
    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio466825_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandSaveLoadAndCancel() throws Exception {
        Audio466825_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        // Expand needs a current playlist to fill; the error test shows that with none set it
        // fails with ERROR_EXPANDING.
        Host.handle(Audio466825_PlaylistManager.class, expand("list"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        Playlist expanded = Audio466825_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), files(expanded));
        assertEquals("Evening", expanded.items.get(1).title);

        broadcasts.clear();
        // Cleared so the playlist seen next can only come from the file just saved.
        Audio466825_PlaylistManager.setCurrentPlaylist(null);
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), Host.actions(broadcasts));
        assertEquals("p1", broadcasts.get(0).getStringExtra(Audio466825_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audio466825_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(files(expanded), files(loaded));
        // A successful load leaves the status FRESH, as getStatus reports it through the app
        // context.
        assertEquals(PlaylistStatus.FRESH, Audio466825_PlaylistManager.getStatus(app));

        // SAVE writes the current playlist as it stands now.
        loaded.trackIndex = 1;
        Host.handle(Audio466825_PlaylistManager.class, intent(Audio466825_PlaylistManager.ACTION_SAVE, "copy"));
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, "copy"));
        // Reloading the copy shows that SAVE wrote trackIndex 1, the value set after loading.
        assertEquals(1, Audio466825_PlaylistManager.getCurrentPlaylist().trackIndex);

        broadcasts.clear();
        // Built directly so CANCEL_ASYNC can reach onStartCommand before the load runs; the load
        // then ends in ERROR with CANCELLED_LOADING and no PLAYLIST_LOADED.
        Audio466825_PlaylistManager manager = Robolectric.buildService(Audio466825_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audio466825_PlaylistManager.ACTION_CANCEL_ASYNC), 0, 1);
        manager.onHandleIntent(Audio466825_PlaylistManager.createLoadIntent(app, "list"));
        // Needed because onHandleIntent was called directly rather than through Host.handle.
        Host.idle();
        assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
        assertEquals("CANCELLED_LOADING", lastStatus());
    }

    @Test
    public void loadEndsNotLoadedForStaleMissingCutShortOrForeignFiles() throws Exception {
        Playlist old = new Playlist("old", "Old");
        // Two days old (2 × 86400000 ms) against the one-day limit set below, so the load of this
        // file reports STALE.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Audio466825_PlaylistManager.setCurrentPlaylist(old);
        Host.handle(Audio466825_PlaylistManager.class, intent(Audio466825_PlaylistManager.ACTION_SAVE, "old"));
        Intent load = Audio466825_PlaylistManager.createLoadIntent(app, "old");
        load.putExtra(Audio466825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        broadcasts.clear();
        Host.handle(Audio466825_PlaylistManager.class, load);
        assertEquals("STALE", lastStatus());

        // No file named absent exists, so the status is NOT_FOUND.
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, "absent"));
        assertEquals("NOT_FOUND", lastStatus());

        File saved = app.getFileStreamPath("old");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // Dropping the last 3 bytes cuts the saved file short, which must end in ERROR_LOADING.
        Files.write(saved.toPath(), Arrays.copyOf(bytes, bytes.length - 3));
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, "old"));
        assertEquals("ERROR_LOADING", lastStatus());

        // A file without the format mark fails without an exception, and the status stays LOADING.
        Files.write(saved.toPath(), "not a playlist".getBytes());
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, "old"));
        assertEquals("LOADING", lastStatus());
        assertTrue(Audio466825_PlaylistManager.isLoading(app));
        // Stale, absent, cut short and foreign files all end in the same action and differ only in
        // status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        // None of the four failed loads replaced the current playlist.
        assertEquals(old, Audio466825_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void errorsForNoFilenameNothingToExpandOrSave() throws Exception {
        // An empty file name is broadcast as ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
        Host.handle(Audio466825_PlaylistManager.class, Audio466825_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", lastStatus());

        // No current playlist is set here, so expand fails; the save after expanding doesn't
        // follow, as only three ERROR broadcasts arrive in all.
        Host.handle(Audio466825_PlaylistManager.class, expand("list"));
        assertEquals("ERROR_EXPANDING", lastStatus());

        Host.handle(Audio466825_PlaylistManager.class, intent(Audio466825_PlaylistManager.ACTION_SAVE, "list"));
        assertEquals("ERROR_SAVING", lastStatus());
        // After a failed save, getStatus keeps ERROR_SAVING and isLoading is false, and no file
        // named list is written.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio466825_PlaylistManager.getStatus(app));
        assertFalse(Audio466825_PlaylistManager.isLoading(app));
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(broadcasts));
        assertFalse(app.getFileStreamPath("list").exists());
    }
}
