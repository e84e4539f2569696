/*
 * Runs FileDownloader's onHandleIntent under Robolectric and checks three things: the order of the
 * local broadcasts it sends, the bytes of the file it writes, and that no file is left after an
 * error or a cancel. A CANCEL intent is sent from the test server's hook while the download
 * request is still open. The test also checks that DetachingRecyclerView drops its adapter once it
 * is removed from the window, and that the Glide module named in the manifest sets ARGB_8888 on a
 * builder. Broadcasts go into a list that a receiver fills only when the main looper runs, which
 * Host.handle and Host.idle do.
 */
package com.talveno.fntsuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the downloader's broadcast actions; Host.actions cuts each action back to the part
     * after its last dot, so assertions compare short names such as DOWNLOADING and PROGRESS.
     */
    private static final String BROADCAST = "com.talveno.fntsuna.FileDownloader.broadcast.";
    /**
     * Body served for audio paths: its 20-byte length is the count the PROGRESS broadcast must
     * report, and its bytes are exactly what the written file must hold.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    /**
     * Registered as each test instance is built, so every test starts with its own empty list.
     */
    private final List<Intent> broadcasts = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");

    /**
     * Builds a download request; a null target leaves TO_PATH unset, while a null uri is still put
     * in as a FROM_URI extra with a null value.
     */
    private static Intent request(String uri, File to) {
        Intent intent = new Intent(Host.app(), FileDownloader.class);
        intent.putExtra("com.talveno.fntsuna.extra.FROM_URI", uri);
        if (to != null) {
            intent.putExtra("com.talveno.fntsuna.extra.TO_PATH", to.getAbsolutePath());
        }
        return intent;
    }

    @Test
    public void downloadsUrlToFileWithProgress() throws Exception {
        File to = new File(Host.app().getFilesDir(), "song.mp3");
        // handle runs the download on this thread and idles the looper, so the file and broadcasts
        // are complete before the server closes.
        try (Host.Server server = new Host.Server().serve("/song.mp3", 200, "audio/mpeg", AUDIO, null)) {
            Host.handle(FileDownloader.class, request(server.url("/song.mp3"), to));
        }
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Host.actions(broadcasts));
        // Exactly one PROGRESS broadcast comes between DOWNLOADING and DOWNLOADED, and its byte
        // count is the whole 20-byte body.
        assertEquals(AUDIO.length, broadcasts.get(1).getLongExtra("com.talveno.fntsuna.extra.PROGRESS_BYTES", 0));
        assertEquals(to.getAbsolutePath(), broadcasts.get(2).getStringExtra("com.talveno.fntsuna.extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void errorPathsLeaveNoFile() throws Exception {
        File to = new File(Host.app().getFilesDir(), "page.mp3");
        File existing = new File(Host.app().getFilesDir(), "existing.mp3");
        Files.write(existing.toPath(), AUDIO);
        // The path /missing.mp3 matches neither context, so the server itself answers 404 for it.
        try (Host.Server server = new Host.Server()
                .serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), null)
                .serve("/existing.mp3", 200, "audio/mpeg", AUDIO, null)) {
            Intent html = request(server.url("/page"), to);
            // The served type is "text/html; charset=utf-8", yet listing plain text/html must
            // reject it, and the error message must name the type.
            html.putStringArrayListExtra("com.talveno.fntsuna.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
            Host.handle(FileDownloader.class, html);
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
            assertTrue(broadcasts.get(1).getStringExtra("com.talveno.fntsuna.extra.ERROR_MESSAGE").contains("text/html"));
            assertFalse(to.exists());

            broadcasts.clear();
            Host.handle(FileDownloader.class, request(server.url("/missing.mp3"), to));
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
            assertTrue(broadcasts.get(1).getStringExtra("com.talveno.fntsuna.extra.ERROR_MESSAGE").contains("404"));
            assertFalse(to.exists());

            broadcasts.clear();
            // With no source uri, ERROR comes alone with no DOWNLOADING first, and its message is
            // the app's invalid-parameters string.
            Host.handle(FileDownloader.class, request(null, to));
            assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
            assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                    broadcasts.get(0).getStringExtra("com.talveno.fntsuna.extra.ERROR_MESSAGE"));

            broadcasts.clear();
            // The target already holds the audio and OVERWRITE is false, so DOWNLOADED must come
            // alone; the zero hit count shows the url was never requested.
            Intent noOverwrite = request(server.url("/existing.mp3"), existing);
            noOverwrite.putExtra("com.talveno.fntsuna.extra.OVERWRITE", false);
            Host.handle(FileDownloader.class, noOverwrite);
            assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(broadcasts));
            assertEquals(0, server.hits("/existing.mp3"));
        }
    }

    @Test
    public void cancelForRunningUriEndsCancelled() throws Exception {
        File to = new File(Host.app().getFilesDir(), "cancelled.mp3");
        // An empty FROM_URI serves only to create the service; the real url goes in before
        // onHandleIntent, once the server's port is known.
        Intent request = request("", to);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        try (Host.Server server = new Host.Server()) {
            final String url = server.url("/song.mp3");
            // The hook runs on the server's thread after the request has arrived but before any
            // response is sent. It delivers CANCEL for the same uri through onStartCommand while
            // the download is waiting for that response.
            server.serve("/song.mp3", 200, "audio/mpeg", AUDIO, () -> {
                Intent cancel = new Intent("com.talveno.fntsuna.FileDownloader.action.CANCEL");
                cancel.putExtra("com.talveno.fntsuna.extra.FROM_URI", url);
                downloader.onStartCommand(cancel, 0, 2);
            });
            request.putExtra("com.talveno.fntsuna.extra.FROM_URI", url);
            // Called directly on the test thread; it returns only after the response, so the
            // cancel has already been delivered.
            downloader.onHandleIntent(request);
        }
        // Needed because onHandleIntent was called without Host.handle, which would otherwise idle
        // the looper.
        Host.idle();
        // Checked with contains rather than an exact list, so broadcasts sent before the cancel
        // took effect do not matter.
        assertTrue(Host.actions(broadcasts).contains("CANCELLED"));
        assertFalse(Host.actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(to.exists());

        // A cancel that matches no running download is not handled as a download.
        broadcasts.clear();
        Intent other = new Intent("com.talveno.fntsuna.FileDownloader.action.CANCEL");
        other.putExtra("com.talveno.fntsuna.extra.FROM_URI", "http://127.0.0.1/other.mp3");
        Host.handle(FileDownloader.class, other);
        assertEquals(Arrays.asList(), Host.actions(broadcasts));
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        // setup takes the activity through create, start and resume, so its window exists when the
        // view is added below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // One item so there is something to lay out; the anonymous subclass is needed because
        // ViewHolder is abstract.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // Removing the view from an attached parent detaches it from the window, which is when its
        // adapter must become null.
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideModuleNamedInManifestDecodesArgb8888() throws Exception {
        // As Glide does: each meta-data entry whose value is GlideModule names a module class.
        ApplicationInfo info = Host.app().getPackageManager()
                .getApplicationInfo(Host.app().getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        GlideBuilder builder = new GlideBuilder();
        for (String name : metaData.keySet()) {
            if ("GlideModule".equals(metaData.getString(name))) {
                ((com.bumptech.glide.d.a) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        // g stays null unless a module set it, so a manifest naming no such module fails here.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
