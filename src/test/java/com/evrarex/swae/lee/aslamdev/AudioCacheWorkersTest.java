/*
 * Exercises the audio cache service's download, cancel, save, load and preload paths under
 * Robolectric against a loopback HTTP server. setUp registers the three cache names, starts the
 * server, builds one service and records every local broadcast of the DOWNLOADED, ERROR and LOADED
 * actions into got. The server's handler picks its answer from the request path. Each test drives
 * the service by direct calls or started intents and lets the host run the queued work. It then
 * checks item state, the files on disk and the recorded broadcasts. The gate latch keeps "/slow"
 * requests open until a test or tearDown releases it.
 */
package com.evrarex.swae.lee.aslamdev;

import static com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache workers as AudioCacheService starts them, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefix shared by every action and extra name these tests build or match, joined as P +
     * "AudioCache.broadcast." + action or P + "extra." + name.
     */
    private static final String P = "com.evrarex.swae.lee.sampleapp.";
    /**
     * Body served for every path except "/page"; the download test compares the saved file's bytes
     * against it.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Count of one: a "/slow" request waits on it for up to five seconds, so its download stays in
     * flight until a test counts down. tearDown also counts down, so no handler thread is left
     * waiting.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Each cache name the tests use is registered with null before the service is built, so no
        // map from an earlier test is picked up.
        for (String name : new String[] {"a.cache", "b.cache", "c.cache"}) AudioCacheService.registerCache(name, null);
        // Port 0 lets the system choose a free port, and url() reads the chosen port back; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // If the wait times out, await returns false and is ignored, and the request then
                // goes on to serve the audio body as usual.
                if (path.equals("/slow")) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            // "/page" gets an HTML body with a text/html type, which the error test expects the
            // service to reject.
            boolean html = path.equals("/page");
            byte[] body = html ? "<html>error</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            int code = path.equals("/missing") ? 404 : accepted ? 200 : 406;
            // "/short" declares 9 bytes more than it writes: AUDIO has 9 bytes, so the length sent
            // is 18, and the client sees the body end early.
            exchange.sendResponseHeaders(code, body.length + (path.equals("/short") ? 9 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        service = host.add(Robolectric.buildService(AudioCacheService.class).create().get());
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only when all of an intent's categories are in it, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ERROR", "LOADED"}) filter.addAction(P + "AudioCache.broadcast." + action);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * True if any recorded broadcast has the given AudioCache action and a string extra equal to
     * value; calling value.equals makes a missing extra count as no match.
     */
    private boolean got(String action, String extra, String value) {
        for (Intent i : got) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action) && value.equals(i.getStringExtra(P + "extra." + extra))) return true;
        }
        return false;
    }

    /**
     * Parses a saved cache file into a new map of the default size, apart from the service's
     * memory, so the assertions check what reached disk.
     */
    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readFile(ctx.getFileStreamPath(name));
        return map;
    }

    /**
     * Explicit intent aimed at the service class, with action P + "AudioCache.action." + action.
     */
    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, ctx, AudioCacheService.class);
    }

    /**
     * Switches to a.cache first so that the finished download has a cache file to be saved into.
     * It then checks the file bytes, the item flags, the broadcast and the file on disk.
     */
    @Test
    public void downloadFetchesFileMarksItemAndSavesCache() throws Exception {
        service.switchFile("a.cache");
        host.runAll();
        String url = url("/a.mp3");
        ctx.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        host.runAll();

        CacheItem item = service.getItem(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(item.cached);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(got("DOWNLOADED", "FROM_URI", url));
        AudioCacheMap saved = read("a.cache");
        assertTrue(saved.isCached(url));
        assertEquals(DOWNLOADED, saved.getStatus(url));
    }

    /**
     * The cancel comes before the queued intent is delivered, and the gate opens only after that,
     * so the "/slow" fetch cannot finish before the cancel is seen. Re-queuing the same URL must
     * then download it.
     */
    @Test
    public void cancelStopsDownloadAndALaterOneRuns() throws Exception {
        String url = url("/slow");
        service.queueDownload(url);
        assertEquals(QUEUED, service.getItem(url).status);
        service.cancelDownload(url);
        host.deliverStarted();
        gate.countDown();
        host.runAll();

        assertEquals(CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemTempPath(url)).exists());

        service.queueDownload(url);
        host.runAll();
        assertEquals(DOWNLOADED, service.getItem(url).status);
    }

    /**
     * Covers three failures: a 404, an HTML content type and a truncated body. Each must broadcast
     * ERROR with FILE naming the URL, mark the item ERROR and leave no file at the item path.
     */
    @Test
    public void notFoundHtmlAndCutShortAnswersGiveErrorNamingItem() {
        for (String url : new String[] {url("/missing"), url("/page"), url("/short")}) {
            service.queueDownload(url);
            host.runAll();
            assertTrue(url, got("ERROR", "FILE", url));
            assertEquals(url, ERROR, service.getItem(url).status);
            assertFalse(url, new File(service.getItemPath(url)).exists());
        }
    }

    /**
     * After SAVE_CACHE, the service is destroyed and b.cache is registered with null again, so the
     * fresh service has to read the file back rather than reuse a map held in memory.
     */
    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        String url = url("/b.mp3");
        service.setItemPinned(url, true);
        service.setItemStatus(url, DOWNLOADED);
        ctx.startService(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", "b.cache"));
        host.runAll();
        service.onDestroy();
        AudioCacheService.registerCache("b.cache", null);

        AudioCacheService fresh = host.add(Robolectric.buildService(AudioCacheService.class).create().get());
        fresh.switchFile("b.cache");
        host.runAll();
        assertTrue(got("LOADED", "FILENAME", "b.cache"));
        assertTrue(fresh.isItemCached(url));
        assertEquals(DOWNLOADED, fresh.getItem(url).status);
    }

    /**
     * b.cache holds one cached URL, and the service on a.cache has one pinned URL; pinning alone
     * is expected to make an item count as cached. Preloading must merge b into both the current
     * map and the map registered for a.cache, then delete b's file and unregister it. The test
     * waits for the deletion with idleUntil rather than checking straight after runAll.
     */
    @Test
    public void preloadMergesOtherFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached("http://b/1", true);
        File file = ctx.getFileStreamPath("b.cache");
        other.writeFile(file);
        service.switchFile("a.cache");
        host.runAll();
        service.setItemPinned("http://a/1", true);

        service.preloadFile("b.cache");
        host.runAll();
        ServiceHost.idleUntil(() -> !file.exists());
        assertTrue(got("LOADED", "FILENAME", "b.cache"));
        assertTrue(service.isItemCached("http://b/1"));
        assertTrue(service.isItemCached("http://a/1"));
        assertTrue(AudioCacheService.getCache("a.cache").isCached("http://b/1"));
        assertNull(AudioCacheService.getCache("b.cache"));
    }

    /**
     * A FileDownloader DOWNLOADED broadcast names c.cache, which the service has not opened.
     * c.cache must be rewritten on disk with the new entry and its old one kept, and the broadcast
     * must come back as an AudioCache DOWNLOADED. The service's own map must not gain the URL.
     */
    @Test
    public void downloadForOtherCacheFileIsWrittenIntoIt() throws Exception {
        String url = url("/c.mp3"), path = ctx.getFileStreamPath("c.mp3").getPath();
        AudioCacheMap before = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        before.setCached("http://c/old", true);
        before.writeFile(ctx.getFileStreamPath("c.cache"));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", path)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c.cache"));
        host.runAll();

        AudioCacheMap written = read("c.cache");
        assertTrue(written.isCached(url));
        assertEquals(DOWNLOADED, written.getStatus(url));
        assertEquals(path, written.getPath(url));
        assertTrue(written.isCached("http://c/old"));
        assertTrue(got("DOWNLOADED", "FROM_URI", url));
        assertFalse(service.hasItem(url));
    }

    /**
     * a.cache is never written in this test, so switching to it must broadcast an ERROR with an
     * empty FILE extra. The damaged JSON in b.cache must do the same and must broadcast no LOADED.
     */
    @Test
    public void missingOrDamagedCacheFileGivesError() throws Exception {
        service.switchFile("a.cache");
        host.runAll();
        assertTrue(got("ERROR", "FILE", ""));
        // Clears the log so that the second check cannot match the first error.
        got.clear();
        Files.write(ctx.getFileStreamPath("b.cache").toPath(), "{damaged".getBytes());
        service.switchFile("b.cache");
        host.runAll();
        assertTrue(got("ERROR", "FILE", ""));
        assertFalse(got("LOADED", "FILENAME", "b.cache"));
    }
}
