/*
 * Robolectric tests of AudioCacheMap's least-recently-used eviction, its merge and its file round
 * trip. Every deletion and status callback is recorded as a string in events, so tests can assert
 * their order.
 */
package com.evrarex.swae.lee.aslamdev;

import static com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final List<String> events = new ArrayList<>();
    final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    AudioCacheMap map(int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, (k, p, ok) -> events.add(k + " " + p + " " + ok));
        map.statusListener = (k, s) -> events.add(k + " " + s);
        return map;
    }

    /**
     * Capacity 2: a and b are cached, and reading a makes b the oldest. Adding c evicts b, whose
     * file is missing (false), before c's status is reported. d then evicts a and deletes its file
     * (true). e evicts c, which has no file, and setProgress without a state reports nothing.
     */
    @Test
    public void evictsLeastRecentlyUsedAndReportsItsDeletion() throws Exception {
        AudioCacheMap map = map(2);
        File a = new File(dir, "a");
        new FileOutputStream(a).close();
        String b = new File(dir, "missing").getPath();
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setPath("b", b);
        map.setCached("b", true);
        map.getItem("a");
        map.setStatus("c", QUEUED);
        map.setProgress("d", 5, DOWNLOADING);
        map.setProgress("e", 9);
        assertEquals(Arrays.asList("b " + b + " false", "c QUEUED", "a " + a + " true", "d DOWNLOADING"), events);
        assertFalse(a.exists());
        assertFalse(map.hasItem("a") || map.hasItem("b") || map.hasItem("c"));
        assertEquals(9, map.getItem("e").progress);
        assertEquals(DOWNLOADING, map.getStatus("d"));
    }

    @Test
    public void mergeAddsOnlyMissingItems() {
        // merge keeps map's own DOWNLOADED for a over other's ERROR and adds only b; generated
        // paths differ per key and sit directly in getDirectory.
        AudioCacheMap map = map(10), other = map(10);
        map.setStatus("a", DOWNLOADED);
        other.setStatus("a", ERROR);
        other.setStatus("b", QUEUED);
        map.merge(other);
        assertEquals(DOWNLOADED, map.getStatus("a"));
        assertEquals(QUEUED, map.getStatus("b"));
        assertNotEquals(map.generatePath("a"), map.generatePath("b"));
        assertEquals(map.getDirectory(), new File(map.generatePath("a")).getParent());
    }

    @Test
    public void writesAndReadsFile() throws Exception {
        AudioCacheMap map = map(10), read = map(10);
        // Path, cached flag, progress and both statuses are expected to survive writeFile followed
        // by readFile into a fresh map.
        map.setPath("a", "/music/a.mp3");
        map.setCached("a", true);
        map.setProgress("a", 100, DOWNLOADED);
        map.setStatus("b", ERROR);
        File file = new File(dir, "cache");
        map.writeFile(file);
        read.readFile(file);
        CacheItem a = read.getItem("a");
        assertEquals(Arrays.asList("/music/a.mp3", true, DOWNLOADED, 100), Arrays.asList(a.path, a.cached, a.status, a.progress));
        assertEquals(ERROR, read.getStatus("b"));

        // A truncated file must make readFile fail with IOException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("[{\"key\":".getBytes());
        }
        try {
            read.readFile(file);
            fail();
        } catch (IOException expected) {
        }
    }
}
