/*
 * Robolectric tests of AudioCacheService and AudioCacheMap. They cover a download into the cache
 * with its notification and saved map, deleting, saving and reloading in a new service, merging
 * another map file, a download that ends after the cache switched files, the bound API, the
 * download rules and the merge rules. Each test creates the service directly, drives it with
 * onStartCommand intents, and lets Host run the services those intents started. Broadcasts under
 * the service's action prefix are recorded and compared by the part after the prefix.
 */
package com.talveno.fntsuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every broadcast action the tests record; Host.actions lists each one by the name
     * after this prefix.
     */
    private static final String BROADCAST = "com.talveno.fntsuna.AudioCache.broadcast.";
    private static final byte[] AUDIO = "ID3 cached audio".getBytes();

    private final List<Intent> broadcasts = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
            BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    private Host.Server server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        // Two URLs with the same last path segment, for the numbering rule, and one that answers
        // 404.
        server = new Host.Server()
                .serve("/a/song.mp3", 200, "audio/mpeg", AUDIO, null)
                .serve("/b/song.mp3", 200, "audio/mpeg", AUDIO, null)
                .serve("/gone.mp3", 404, "text/plain", new byte[0], null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Registers no map for the name, switches the service to it and runs what the switch started,
     * then drops the switch's broadcasts so that assertions see only the test's own.
     */
    private void switchTo(String filename) throws Exception {
        AudioCacheService.registerCacheMap(filename, null);
        cache.switchFile(filename, false);
        Host.runStartedServices();
        broadcasts.clear();
    }

    /**
     * Delivers an action intent with the URI extra, then runs every service it started.
     */
    private void send(String action, String uri) throws Exception {
        Intent intent = new Intent("com.talveno.fntsuna.AudioCache.action." + action);
        intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
        cache.onStartCommand(intent, 0, 1);
        Host.runStartedServices();
    }

    private String status(Intent intent) {
        return intent.getStringExtra("com.talveno.fntsuna.extra.STATUS");
    }

    @Test
    public void downloadsIntoCacheAndSavesMap() throws Exception {
        switchTo("cache");
        String url = server.url("/a/song.mp3");
        // Unlike send, the started downloader is taken from the queue and run by hand, so that the
        // progress notification can be checked before the download ends.
        cache.onStartCommand(new Intent("com.talveno.fntsuna.AudioCache.action.DOWNLOAD")
                .putExtra("com.talveno.fntsuna.extra.FROM_URI", url), 0, 1);
        Intent downloader = shadowOf(cache).getNextStartedService();
        // Progress broadcasts are recorded before the download runs, so the first report is
        // caught.
        List<Intent> reported = Host.record("com.talveno.fntsuna.FileDownloader.broadcast.PROGRESS");
        FileDownloader fileDownloader = Robolectric.buildService(FileDownloader.class, downloader).create().get();
        fileDownloader.onHandleIntent(downloader);
        // Up to the progress report, the download notification shows it.
        for (int i = 0; i < 20 && reported.isEmpty(); i++) {
            // Steps the main looper one task at a time, at most 20 times, and stops as soon as a
            // progress broadcast has been recorded.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Notification progress = shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertNotNull(progress);
        assertEquals("song.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's progress equals the whole body, AUDIO.length bytes, as the last
        // report after the copy carries the full total.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Runs the remaining started services, which finish the download and save the map.
        Host.runStartedServices();

        // Expected order: QUEUED status, DOWNLOADING status, the DOWNLOADING broadcast, DOWNLOADED
        // status, then DOWNLOADED and SAVED; indexes 0, 1 and 3 are the three STATUS_CHANGE
        // broadcasts.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"),
                Host.actions(broadcasts));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                Arrays.asList(status(broadcasts.get(0)), status(broadcasts.get(1)), status(broadcasts.get(3))));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.isDownloaded(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(Host.app().getFileStreamPath("cache").exists());

        broadcasts.clear();
        // A second request for the same URL is answered from the cache with ALREADY_IN_CACHE, and
        // the foreground must be stopped again.
        send("DOWNLOAD", url);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String url = server.url("/a/song.mp3");
        send("DOWNLOAD", url);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        broadcasts.clear();
        send("DELETE", url);
        // DELETED may arrive after send returns, so the test waits for it.
        Host.await(() -> Host.actions(broadcasts).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // The entry stays in the map in state READY; only its file and downloaded flag are
        // removed.
        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
    }

    @Test
    public void savedMapIsLoadedBackByNewService() throws Exception {
        switchTo("saved");
        String url = server.url("/a/song.mp3");
        send("DOWNLOAD", url);
        String path = cache.getFilePath(url);
        broadcasts.clear();
        send("SAVE_CACHE", null);
        assertEquals(Arrays.asList("SAVED"), Host.actions(broadcasts));
        // Destroying the service and running what it started must keep the saved file for the next
        // service.
        controller.destroy();
        Host.runStartedServices();

        // A new process starts with an empty registry.
        AudioCacheService.registerCacheMap("saved", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchFile("saved", false);
        // Right after the switch the map is not loaded yet; AudioCacheLoader, the only service
        // started, loads it, and afterwards the entry and its path are back.
        assertFalse(cache.isDownloaded(url));
        assertEquals(Arrays.asList("AudioCacheLoader"), Host.runStartedServices());
        assertTrue(cache.isDownloaded(url));
        assertEquals(path, cache.getFilePath(url));

        // LOAD_CACHE reads the current file again, and its downloaded entry wins the merge.
        cache.setItemFlag(url, false);
        // Clearing the flag first makes the check meaningful, since only the reloaded entry can
        // set it back.
        send("LOAD_CACHE", null);
        assertTrue(cache.isDownloaded(url));
    }

    @Test
    public void loadWithMergeAndDeleteMergesOtherFileIntoCurrent() throws Exception {
        // The other map is built and saved directly, with one downloaded entry that points at a
        // path under /music.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://other/track.mp3", "/music/track.mp3");
        other.setFlag("http://other/track.mp3", true);
        other.save(Host.app(), "other");
        switchTo("current");
        cache.setItemFlag("http://mine/track.mp3", true);

        // The loader runs on the file "other" with merge-and-delete set, as a started service.
        Intent load = new Intent(Host.app(), AudioCacheLoader.class);
        load.putExtra("com.talveno.fntsuna.extra.FILENAME", "other");
        load.putExtra("com.talveno.fntsuna.extra.MERGE_AND_DELETE", true);
        Host.handle(AudioCacheLoader.class, load);

        // Entries from both maps end up in the current cache, the merged one keeps its own path,
        // and the other file is reported not found and then removed from disk.
        assertTrue(cache.isDownloaded("http://other/track.mp3"));
        assertTrue(cache.isDownloaded("http://mine/track.mp3"));
        assertEquals("/music/track.mp3", cache.getFilePath("http://other/track.mp3"));
        assertTrue(AudioCacheService.isNotFound(Host.app(), "other"));
        Host.await(() -> !Host.app().getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForAnotherFileIsRecordedByUpdater() throws Exception {
        switchTo("first");
        String url = server.url("/a/song.mp3");
        // The switch comes before any started service runs, so the download for "first" ends while
        // "second" is current.
        cache.downloadNoOverwrite(url);
        // The cache moves to another file while the download runs.
        cache.switchFile("second", false);
        List<String> ran = Host.runStartedServices();

        // AudioCacheUpdater records the result in the file "first", so the current map does not
        // see it, but loading "first" shows it DOWNLOADED with an existing file.
        assertTrue(ran.contains("AudioCacheUpdater"));
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(cache.isDownloaded(url));
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(Host.app(), "first");
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.State.DOWNLOADED, first.getItem(url).state);
        assertTrue(new File(first.getPath(url)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsItemState() {
        // Casting the binder gives the service through AudioCacheApi, as a bound client in the
        // same process gets it.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        api.setItemState("http://x/y.mp3", CacheItem.State.QUEUED);
        // Idles the main looper so the status broadcast is sent; it carries the state name and,
        // under the FILE extra, the URI.
        Host.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE"), Host.actions(broadcasts));
        assertEquals("QUEUED", status(broadcasts.get(0)));
        assertEquals("http://x/y.mp3", broadcasts.get(0).getStringExtra("com.talveno.fntsuna.extra.FILE"));
    }

    @Test
    public void downloadRules() throws Exception {
        // A cached entry whose file is gone is downloaded again.
        String url = server.url("/a/song.mp3");
        send("DOWNLOAD", url);
        // The cached file is removed behind the service's back; the second DOWNLOAD must fetch it
        // again, so the server sees two hits.
        new File(cache.getFilePath(url)).delete();
        send("DOWNLOAD", url);
        assertEquals(2, server.hits("/a/song.mp3"));
        assertTrue(new File(cache.getFilePath(url)).exists());

        // A free path is numbered when the name is taken.
        String other = server.url("/b/song.mp3");
        // Same file name as the first URL, so the free path gets "-1" before the extension:
        // song.mp3 becomes song-1.mp3.
        send("DOWNLOAD", other);
        assertEquals("song-1.mp3", new File(cache.getFilePath(other)).getName());

        // A 404 ends in state ERROR with an ERROR broadcast.
        broadcasts.clear();
        send("DOWNLOAD", server.url("/gone.mp3"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(server.url("/gone.mp3")).state);
        assertTrue(Host.actions(broadcasts).contains("ERROR"));
        assertFalse(cache.isDownloaded(server.url("/gone.mp3")));

        // No network: nothing is queued.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, download returns false, adds no entry and leaves the foreground
        // stopped.
        assertFalse(cache.download(server.url("/c.mp3"), false, false, null));
        assertFalse(cache.isCachedItem(server.url("/c.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergeKeepsDownloadedEntryAndReportsDeletedFile() throws Exception {
        // Three real files, so the merge's deletions can be seen on disk.
        File mine = new File(Host.app().getFilesDir(), "mine.mp3");
        File theirs = new File(Host.app().getFilesDir(), "theirs.mp3");
        File stale = new File(Host.app().getFilesDir(), "stale.mp3");
        for (File f : new File[] {mine, theirs, stale}) {
            Files.write(f.toPath(), AUDIO);
        }
        final StringBuilder deleted = new StringBuilder();
        // The current map's listener records each deleted file as key, path and success flag.
        AudioCacheMap current = new AudioCacheMap((key, filename, success) -> deleted.append(key).append(filename).append(success).append(' '));
        current.setPath("both", mine.getPath());
        current.setFlag("both", true);
        // This key is not downloaded in the current map but is downloaded in the other, with
        // another path.
        current.setPath("only-theirs-downloaded", stale.getPath());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("both", theirs.getPath());
        other.setFlag("both", true);
        other.setPath("only-theirs-downloaded", theirs.getPath() + ".2");
        other.setFlag("only-theirs-downloaded", true);

        // Both downloaded: the current path wins and the other's file is deleted. Downloaded only
        // in the other: its path replaces the current one, and the current stale file is deleted.
        // Each deletion is reported to the listener.
        current.merge(other);
        assertEquals(mine.getPath(), current.getPath("both"));
        assertEquals(theirs.getPath() + ".2", current.getPath("only-theirs-downloaded"));
        assertFalse(theirs.exists());
        assertFalse(stale.exists());
        assertTrue(mine.exists());
        assertTrue(deleted.toString().contains("both" + theirs.getPath() + "true"));
        assertTrue(deleted.toString().contains("only-theirs-downloaded" + stale.getPath() + "true"));
    }
}
