/*
 * Robolectric tests that start the app's launcher activity as the system would and check its
 * playlist screen end to end. The first start builds the playlist from resources and saves it, and
 * a second start loads it back. A long click caches a track and a second one deletes it; a click
 * shows the track's tags in a dialog, or a toast when they cannot be read. A local Host.Server
 * serves the audio and an HTML page, and tests seed the screen by writing a playlist file with
 * PlaylistFile before launch.
 */
package com.talveno.fntsuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio466825Test {

    private static final byte[] AUDIO = "ID3 track audio".getBytes();

    private Host.Server server;
    private AudioCacheService cache;
    private ActivityController<Audio466825> controller;

    @Before
    public void freshApp() throws Exception {
        // The current playlist is static and outlives a test, so it is cleared, or a launch would
        // find the previous test's playlist instead of loading one.
        Audio466825_PlaylistManager.setCurrentPlaylist(null);
        // Registering null for the cache file name likewise drops any map an earlier test left for
        // that name.
        AudioCacheService.registerCacheMap(Audio466825.CACHE_FILENAME, null);
        // Two paths on the local server: one with an audio type, and an HTML page served under an
        // .mp3 name for the content-type test.
        server = new Host.Server()
                .serve("/song.mp3", 200, "audio/mpeg", AUDIO, null)
                .serve("/page.mp3", 200, "text/html", "<html>moved</html>".getBytes(), null);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Starts the launcher activity as Android would, doing the host's part for its services. */
    @SuppressWarnings("unchecked")
    private Audio466825 launch() throws Exception {
        // The service is created by hand and registered as the answer to bindService, because
        // Robolectric does not create bound services on its own.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), AudioCacheService.class), cache.onBind(new Intent()));
        // The activity class comes from the launcher intent, so the test starts whatever the
        // manifest names as launcher.
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Class<Audio466825> type = (Class<Audio466825>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launcher).setup();
        // Runs the services the activity started, then lets main-thread work due within 100 ms run
        // before the screen is read.
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    private RecyclerView list(Audio466825 activity) {
        return (RecyclerView) activity.findViewById(R.id.playlist);
    }

    private List<String> titles(Audio466825 activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity);
        // Only attached child views are read, so the list holds the rows laid out on screen, not
        // every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /** Gives the screen tracks as the app itself would: a playlist file saved by PlaylistFile. */
    private void savePlaylist(String... urls) throws Exception {
        // Each URL becomes one item whose title is "Title of " plus the URL and whose description
        // is "About " plus the URL; the tests match on these strings.
        Playlist playlist = new Playlist("test", "Test");
        for (String url : urls) {
            playlist.items.add(new AudioItem(url, "Title of " + url, "About " + url, "audio"));
        }
        // Mode 0 is MODE_PRIVATE, and the file name is the one the launched activity reads.
        try (DataOutputStream out = new DataOutputStream(
                Host.app().openFileOutput(Audio466825.PLAYLIST_FILENAME, 0))) {
            new Playlist.PlaylistFile(playlist).save(out);
        }
    }

    @Test
    public void startsFromLauncherExpandingThenLoadingPlaylist() throws Exception {
        // First start with no playlist file: the list must show the playlist_titles resource
        // array, and the playlist file must have been written.
        Audio466825 first = launch();
        List<String> shown = titles(first);
        System.out.println("The screen's list shows: " + shown);
        assertEquals(Arrays.asList(first.getResources().getStringArray(R.array.playlist_titles)), shown);
        assertTrue(first.getFileStreamPath(Audio466825.PLAYLIST_FILENAME).exists());
        // The assertion checks that destroying the activity detaches the list's adapter.
        controller.destroy();
        assertNull(list(first).getAdapter());

        // Clearing the static playlist makes the second launch read the saved file; the status
        // must be FRESH and the titles must match the first screen.
        Audio466825_PlaylistManager.setCurrentPlaylist(null);
        Audio466825 second = launch();
        assertEquals(PlaylistStatus.FRESH, Audio466825_PlaylistManager.getStatus(second));
        assertEquals(shown, titles(second));
    }

    @Test
    public void longClickCachesThenDeletesTrack() throws Exception {
        String url = server.url("/song.mp3");
        savePlaylist(url);
        Audio466825 activity = launch();
        // The first long click on an uncached track leads to a download; running the started
        // services carries it out, after which the file exists and is marked downloaded.
        assertTrue(list(activity).getChildAt(0).performLongClick());
        Host.runStartedServices();
        File cached = new File(cache.getFilePath(url));
        assertTrue(Files.exists(cached.toPath()));
        assertTrue(cache.isDownloaded(url));

        // A second long click on the now cached track removes it, and the file may disappear only
        // after performLongClick returns, hence the wait.
        assertTrue(list(activity).getChildAt(0).performLongClick());
        Host.await(() -> !cached.exists());
        assertFalse(cache.isDownloaded(url));
    }

    /** Clicks a track and waits until the loading dialog 3 is gone; returns the latest dialog. */
    private Dialog clickAndAwaitResult(Audio466825 activity, int row) throws Exception {
        // The click must show loading dialog 3 at once; the wait ends when it is gone, and the
        // latest dialog is then the result.
        list(activity).getChildAt(row).performClick();
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        Host.await(() -> shadowOf(activity).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    private String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void clickShowsTrackInfoDialog() throws Exception {
        String url = server.url("/song.mp3");
        // The shadow retriever answers these keys for this exact URL, so the dialog's tags come
        // from here rather than from the served bytes.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(url);
        Audio466825 activity = launch();
        Dialog info = clickAndAwaitResult(activity, 0);
        assertTrue(info.isShowing());
        assertEquals(Arrays.asList("Title of " + url, "The Artist", "The Album", "1999", "About " + url),
                Arrays.asList(field(info, R.id.track_info_title), field(info, R.id.track_info_artist),
                        field(info, R.id.track_info_album), field(info, R.id.track_info_year),
                        field(info, R.id.track_info_description)));
    }

    @Test
    public void htmlPageShowsTitleOnlyAndFailureShowsToast() throws Exception {
        String page = server.url("/page.mp3");
        int closedPort;
        // Binds a free loopback port and closes it at once, giving the second track a port that
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        savePlaylist(page, "http://127.0.0.1:" + closedPort + "/silent.mp3");
        Audio466825 activity = launch();

        // The HTML page still gets a dialog with the playlist's title and description, but an
        // empty artist field.
        Dialog info = clickAndAwaitResult(activity, 0);
        assertTrue(info.isShowing());
        assertEquals("Title of " + page, field(info, R.id.track_info_title));
        assertEquals("", field(info, R.id.track_info_artist));
        assertEquals("About " + page, field(info, R.id.track_info_description));
        // The page body must have been written byte for byte to the file named by lastBadHtml.
        assertEquals("<html>moved</html>", new String(Files.readAllBytes(new File(activity.lastBadHtml).toPath())));

        info.dismiss();
        // The refused connection must end in the unable_to_get_track_info toast rather than a
        // dialog.
        clickAndAwaitResult(activity, 1);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
