/*
 * Exercises FileDownloader under Robolectric against the local HTTP server from Host, checking the
 * bytes written and the order of local broadcasts. setUp gives each test a fresh
 * LocalBroadcastManager, a recorder for the five download actions and the app cache folder as the
 * target. Most tests build an intent with request(), run it on the test thread with download(),
 * then read the recorded actions. The cancel tests instead start the service and use two latches
 * to hold the response mid-body while a cancel arrives. The last test calls UrlDownloader directly
 * with its own listener.
 */
package com.mivorio.dev230101.app214349;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;
    private List<Intent> seen;
    private File folder;

    /**
     * reset must run before record, or the receiver would be registered on the manager left over
     * from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.server();
        seen = Host.record(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        folder = Host.context().getCacheDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null path leaves FROM_URI null. Otherwise the URL carries the server's ephemeral port. The
     * "caller" extra is expected back on every broadcast.
     */
    private Intent request(String path, String toPath) {
        return new Intent(Host.context(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, path == null ? null : Host.url(server, path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra("caller", "test");
    }

    /**
     * handleIntent runs the work on the test thread, but LocalBroadcastManager posts delivery to
     * the main looper, so seen stays empty until idleMain.
     */
    private void download(Intent request) {
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        Host.idleMain();
    }

    private List<String> actions() {
        return seen.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void d1_downloadsToThePathWithStatusBroadcasts() throws Exception {
        File target = new File(folder, "song.mp3");
        download(request("/a.mp3", target.getPath()));

        assertArrayEquals(Host.AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), actions());
        for (Intent intent : seen) {
            assertEquals("test", intent.getStringExtra("caller"));
        }
        assertEquals(target.getPath(), seen.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Index 1 is the PROGRESS broadcast; one report carrying the whole body's length is
        // expected.
        assertEquals(Host.AUDIO.length, seen.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
    }

    /**
     * A folder target takes its file name from the URL's last segment, so /b.mp3 lands in
     * folder/b.mp3.
     */
    @Test
    public void d1_folderTargetIsNamedFromTheUrlAndAnExistingFileIsKept() throws Exception {
        download(request("/b.mp3", folder.getPath()));
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(folder, "b.mp3").toPath()));

        File kept = new File(folder, "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        seen.clear();
        // With the server stopped, any fetch would fail, so a lone DOWNLOADED and the unchanged
        // "old" content show the existing file was kept without a request.
        server.stop(0);
        download(request("/kept.mp3", kept.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(Collections.singletonList(FileDownloader.BROADCAST_DOWNLOADED), actions());
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void d1_errors() {
        // An intent with no extras at all must produce the invalid-parameters message.
        download(new Intent());
        assertEquals(Host.context().getString(R.string.error_invalid_parameters),
                Host.find(seen, FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        ArrayList<String> rejected = new ArrayList<>(Collections.singletonList("text/html"));
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            seen.clear();
            // Naming by path length gives x10 for "/page.html" and x12 for "/missing.mp3", so each
            // case checks its own file.
            File target = new File(folder, "x" + path.length());
            download(request(path, target.getPath()).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, rejected));
            String message = Host.find(seen, FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
            // The .html page is refused by MIME type, so its message must name "text/html".
            // /missing.mp3 gets a 404, so its message must contain "404".
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertNull(Host.find(seen, FileDownloader.BROADCAST_DOWNLOADED));
            assertFalse(target.exists());
        }
    }

    /** Serves /slow in two parts, the second once released. */
    private CountDownLatch[] slowServer() {
        // started opens once the first 4 bytes are flushed; release lets the rest through. If
        // release never opens, the handler still finishes after 5 seconds.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, Host.AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Host.AUDIO, 0, 4);
                out.flush();
                started.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(Host.AUDIO, 4, Host.AUDIO.length - 4);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        return new CountDownLatch[] {started, release};
    }

    /**
     * The download carries timestamp 1000, and cancelTimestamp is compared with it. startCommand
     * hands the request to the service rather than running it here. Waiting on started proves the
     * transfer has begun before the cancel, sent as start id 2, reaches the same instance.
     */
    private void cancelWhileRunning(long cancelTimestamp) throws Exception {
        CountDownLatch[] latches = slowServer();
        Intent request = request("/slow", new File(folder, "slow.mp3").getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        FileDownloader service = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get();
        assertTrue(latches[0].await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, Host.url(server, "/slow"))
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, cancelTimestamp);
        service.onStartCommand(cancel, 0, 2);
        // Releasing the body only after the cancel forces the downloader to decide while the
        // transfer is still open.
        latches[1].countDown();
        // The download's work and its posted broadcasts are drained only here.
        Host.idleAll();
    }

    @Test
    public void d2_cancelStopsTheRunningDownload() throws Exception {
        // 1200 is newer than the request's 1000, so the running download must end as CANCELLED
        // with no error or completion.
        cancelWhileRunning(1200L);
        assertNotNull(Host.find(seen, FileDownloader.BROADCAST_CANCELLED));
        assertNull(Host.find(seen, FileDownloader.BROADCAST_ERROR));
        assertNull(Host.find(seen, FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void d2_anOlderCancelIsIgnored() throws Exception {
        // 900 predates the request's 1000, so the cancel is ignored and the normal three
        // broadcasts follow.
        cancelWhileRunning(900L);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), actions());
    }

    @Test
    public void urlDownloaderCopiesChunksReportsProgressAndStopsWhenAsked() throws Exception {
        final List<String> accepts = new ArrayList<>();
        server.createContext("/accept", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.sendResponseHeaders(200, Host.AUDIO.length);
            exchange.getResponseBody().write(Host.AUDIO);
            exchange.close();
        });
        final List<Long> progress = new ArrayList<>();
        // One-element arrays give the anonymous listener mutable state, since captured locals must
        // be effectively final.
        final long[] total = {0};
        final boolean[] stop = {false};
        File output = new File(folder, "chunks");
        UrlDownloader.ProgressListener listener = new UrlDownloader.ProgressListener() {
            public int getBufferSize() {
                // A 1-byte buffer is asked for until setTotalBytes supplies the length, and half
                // the body afterwards. The expected progress is the cumulative counts len/2 then
                // len, so the size must be reported before the first read.
                return total[0] > 0 ? Host.AUDIO.length / 2 : 1;
            }

            public boolean onProgress(long bytes) {
                progress.add(bytes);
                return stop[0];
            }

            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        UrlDownloader.download(Host.url(server, "/accept"), output, "audio/*", null, listener);
        // The third argument must be sent as the Accept header.
        assertEquals(Collections.singletonList("audio/*"), accepts);
        assertEquals(Host.AUDIO.length, total[0]);
        assertEquals(Arrays.asList(Host.AUDIO.length / 2L, (long) Host.AUDIO.length), progress);
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(output.toPath()));

        File stopped = new File(folder, "stopped");
        progress.clear();
        stop[0] = true;
        // total[0] still holds the first run's length, so the first chunk is again half the body.
        // onProgress now returns true, so the download stops after one report and leaves no output
        // file.
        UrlDownloader.download(Host.url(server, "/a.mp3"), stopped, null, null, listener);
        assertEquals(Collections.singletonList(Host.AUDIO.length / 2L), progress);
        assertFalse(stopped.exists());
    }
}
