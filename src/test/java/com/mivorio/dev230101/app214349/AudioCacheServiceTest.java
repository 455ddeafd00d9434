/*
 * Drives AudioCacheService with intents under Robolectric. It checks results through the cache
 * broadcasts recorded into seen, the files written and the bound API. setUp gets a context and a
 * local HTTP server from Host, which also supplies URLs and the served audio bytes. send builds
 * one service per controller and sends every later intent to that instance, optionally running the
 * services it started. That lets a test chain download, save, load and delete steps.
 */
package com.mivorio.dev230101.app214349;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.mivorio.dev230101.app214349.extra.";
    private HttpServer server;
    private List<Intent> seen;
    private Application context;
    private ServiceController<AudioCacheService> controller;
    /**
     * Incremented for each start command, so every delivery has its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = (Application) Host.context();
        server = Host.server();
        seen = Host.record(Host.cacheActions());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends an intent to the running service, or starts a fresh one, then runs what it starts. */
    private AudioCacheService send(String action, String extra, String value, boolean runStarted) throws Exception {
        Intent intent = new Intent(action, null, context, AudioCacheService.class).putExtra(extra, value);
        // The first send creates the service; later ones reuse it, so the loaded cache carries
        // across steps. Setting controller to null forces a new service.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // With runStarted false, services the service started are left unrun. That lets c5 queue
        // work before switching cache files.
        if (runStarted) {
            Host.runStartedServices();
        }
        return controller.get();
    }

    private AudioCacheService download(String path) throws Exception {
        return send(AudioCacheService.ACTION_DOWNLOAD, EXTRA + "FROM_URI", Host.url(server, path), true);
    }

    private Intent last(String name) {
        return Host.find(seen, Host.cacheAction(name));
    }

    @Test
    public void c1_c2_downloadsIntoTheCacheThenDeletes() throws Exception {
        String url = Host.url(server, "/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        AudioCacheService service = controller.get();
        // The service is already in the foreground before the started work runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.runStartedServices();

        assertNotNull(last("DOWNLOADING"));
        // The DOWNLOADED broadcast's TO_PATH names the file. It must lie in the cache directory
        // and hold the served bytes.
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // With autoplay set, the PendingIntent passed in is fired; it is the first broadcast seen
        // on the context.
        assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // Downloading a cached URL again answers ALREADY_IN_CACHE with the same path and leaves
        // the service out of the foreground.
        download("/song.mp3");
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        send("com.mivorio.dev230101.app214349.AudioCache.action.DELETE", EXTRA + "FROM_URI", url, true);
        assertTrue(Host.idleUntil(() -> last("DELETED") != null));
        assertFalse(new File(path).exists());
        // The CacheItem fetched earlier is now READY and unpinned, so delete changes the item in
        // place rather than replacing it.
        assertEquals(CacheState.READY, item.state);
        assertFalse(item.pinned);
    }

    @Test
    public void c1_failedAndOfflineDownloads() throws Exception {
        // Both paths must fail, each with an ERROR broadcast and ERROR item state.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            seen.clear();
            AudioCacheService service = download(path);
            assertNotNull(path, last("ERROR"));
            assertEquals(CacheState.ERROR, service.getCacheItem(Host.url(server, path)).state);
        }
        // NetworkStatus keeps its flag in a static, so the finally block sends a broadcast without
        // the extra to leave later tests online.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.idleMain();
        try {
            assertFalse(controller.get().enqueueDownload(Host.url(server, "/offline.mp3")));
            assertNull(shadowOf(controller.get()).getLastForegroundNotification());
            assertNull(shadowOf(context).getNextStartedService());
        } finally {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idleMain();
        }
    }

    @Test
    public void c3_c4_savedCacheLoadsIntoAFreshService() throws Exception {
        String url = Host.url(server, "/saved.mp3");
        String path = download("/saved.mp3").getCachedPath(url);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "c34.cache", true);
        assertEquals("c34.cache", last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // After a save with nothing changed, ONLY_IF_CHANGED must start no saver service.
        Intent unchanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        controller.get().onStartCommand(unchanged, 0, ++startId);
        assertNull(shadowOf(context).getNextStartedService());

        // The item set on the new service before loading must survive. Loading merges the file
        // into the current cache instead of replacing it.
        controller = null;
        AudioCacheService fresh = send(AudioCacheService.ACTION_SET_ITEM, "x", "", false);
        fresh.setItemState("own", CacheState.READY);
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c34.cache", true);
        assertEquals("c34.cache", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(path, fresh.getCachedPath(url));
        assertTrue(fresh.isCached("own"));

        seen.clear();
        // Loading a file that does not exist must end in an ERROR broadcast.
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "none.cache", true);
        assertNotNull(last("ERROR"));
    }

    @Test
    public void c4_mergeAndDeleteMergesTheFileIntoTheCurrentCache() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPath("old-url", "/old/path.mp3");
        old.save(context, "old.cache");
        AudioCacheService service = send(AudioCacheService.ACTION_SET_ITEM, "x", "", false);
        service.setItemState("own", CacheState.READY);

        // Runs the loader directly. With MERGE_AND_DELETE, its items join the running service's
        // cache, the file is then deleted, and wasNotFound reports it.
        Intent load = new Intent(context, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        Host.idleMain();

        assertNotNull(last("LOADED"));
        assertEquals("/old/path.mp3", service.getCachedPath("old-url"));
        assertTrue(service.isCached("own"));
        assertTrue(Host.idleUntil(() -> !context.getFileStreamPath("old.cache").exists()));
        assertTrue(AudioCacheService.wasNotFound(context, "old.cache"));
    }

    @Test
    public void c5_downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = Host.url(server, "/other.mp3");
        // c5a is current when the download is queued, and c5b replaces it before the queued work
        // runs. The finished download must still be written into c5a's file, DOWNLOADED and
        // pinned, and the test expects exactly two DOWNLOADED broadcasts.
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c5a.cache", false);
        send(AudioCacheService.ACTION_DOWNLOAD, EXTRA + "FROM_URI", url, false);
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "c5b.cache", true);

        AudioCacheMap recorded = new AudioCacheMap(8, null);
        recorded.load(context, "c5a.cache");
        assertEquals(CacheState.DOWNLOADED, recorded.getItem(url).state);
        assertTrue(recorded.getItem(url).pinned);
        assertEquals(controller.get().getCachedPath(url), recorded.getCachedPath(url));
        assertEquals(2, seen.stream().filter(i -> i.getAction().equals(Host.cacheAction("DOWNLOADED"))).count());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void c6_boundComponentUsesTheApi() throws Exception {
        send(AudioCacheService.ACTION_START, "x", "", false);
        // onBind hands back a ServiceBinder whose service is the API; the cast is unchecked
        // because of the generic type.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) controller.get().onBind(new Intent(context, AudioCacheService.class))).getService();
        api.setProgressState("id", 40, CacheState.DOWNLOADING);
        api.setPinned("id", true);
        assertTrue(api.isDownloading("id"));
        assertEquals(40, api.getCacheItem("id").progress);
        assertTrue(api.getCacheItem("id").pinned);
        // Lets the main looper run before checking the STATUS_CHANGE broadcast caused by
        // setProgressState.
        Host.idleMain();
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // While online, queuing is accepted and starts a service.
        assertTrue(api.enqueueDownload(Host.url(server, "/bound.mp3")));
        assertNotNull(shadowOf(context).getNextStartedService());
    }
}
