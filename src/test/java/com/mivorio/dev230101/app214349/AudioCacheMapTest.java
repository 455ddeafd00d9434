/*
 * Exercises AudioCacheMap on its own under Robolectric. It covers eviction of the least recently
 * used item and the report of its file's deletion. It also covers the text file round trip,
 * merging, and cache file names derived from URLs.
 */
package com.mivorio.dev230101.app214349;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = Host.context();

    @Test
    public void c7_leastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
        final List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String from, String to, boolean deleted) {
                reports.add(from + " " + to + " " + deleted);
            }
        });
        File a = new File(context.getCacheDir(), "a.mp3");
        File b = new File(context.getCacheDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes b the least recently used. Adding c makes three items against a capacity
        // of two, so b is evicted.
        map.getItem("a");
        map.setState("c", CacheState.QUEUED);

        // Deletion runs in FileDeleteTask and reports later on the main thread, so the test waits
        // for the listener.
        assertTrue(Host.idleUntil(() -> !reports.isEmpty()));
        assertEquals("b " + b.getPath() + " true", reports.get(0));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(map.isCached("b"));
        assertTrue(map.isCached("a") && map.isCached("c"));
    }

    @Test
    public void fileRoundTripAndMergeKeepItemsAndOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("x", "/cache/x.mp3");
        map.setProgressState("x", 50, CacheState.DOWNLOADED);
        map.setPinned("x", true);
        map.setState("y", CacheState.ERROR);
        map.save(context, "round.cache");

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.load(context, "round.cache");
        CacheItem x = read.getItem("x");
        assertEquals("/cache/x.mp3 50 DOWNLOADED true", x.path + " " + x.progress + " " + x.state + " " + x.pinned);
        assertEquals(CacheState.ERROR, read.getItem("y").state);
        // The getItem calls touched x and then y, so access order is x, y, and adding z evicts x.
        read.setState("z", CacheState.READY);
        assertFalse("x was least recently used", read.isCached("x"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("y", CacheState.DOWNLOADED);
        // After putAll replaces y, read still holds two items within its capacity of two, so
        // nothing is dropped.
        read.mergeFrom(other);
        assertEquals(CacheState.DOWNLOADED, read.getItem("y").state);
        assertTrue(read.isCached("z"));
        // Unknown ids give an empty path and a fresh READY item without adding an entry.
        assertEquals("", read.getCachedPath("unknown"));
        assertEquals(CacheState.READY, read.getItem("unknown").state);
    }

    @Test
    public void filenamesAreDistinctPerUrlAndKeepTheExtension() {
        String first = AudioCacheMap.defaultMap.createFilename("http://host/a/song.mp3");
        assertTrue(first.endsWith(".mp3"));
        // The name is a UUID of the whole URL, so same-named files in different folders don't
        // collide.
        assertNotEquals(first, AudioCacheMap.defaultMap.createFilename("http://host/b/song.mp3"));
    }
}
