/*
 * Robolectric tests of AudioCacheService through its bound AudioCacheApi, its start intents and
 * its local broadcasts. setUp registers one receiver for four AudioCache broadcast actions, builds
 * and binds the service under ServiceHost, and registers a fresh AudioCacheMap as the current
 * cache. Tests then call the api or send intents, and last() drains pending work before reading
 * the newest matching broadcast.
 */
package com.evrarex.swae.lee.aslamdev;

import static com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * K points at the loopback host, so no test depends on a real server.
     */
    static final String P = "com.evrarex.swae.lee.sampleapp.", K = "http://127.0.0.1/a.mp3";
    final ServiceHost host = new ServiceHost();
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    Application ctx;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheApi api;
    AudioCacheMap map;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The filter lists CATEGORY_DEFAULT because an intent matches only if the filter holds
        // every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        service = host.add(controller.get());
        // The binder is a LocalServiceBinder, so the test reaches the service object directly and
        // uses it as the AudioCacheApi.
        api = (AudioCacheApi) ((LocalServiceBinder<?>) service.onBind(new Intent())).getService();
        // The cache a loader would register; switchFile makes it current.
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheService.registerCache("test", map);
        api.switchFile("test");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        controller.destroy();
        // Clears the "test" registration so the next test's setUp starts from its own map.
        AudioCacheService.registerCache("test", null);
    }

    /**
     * Idles first so queued work and broadcasts are delivered, then scans from the newest; null
     * means that action never arrived.
     */
    Intent last(String action) {
        ServiceHost.idle();
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return got.get(i);
        }
        return null;
    }

    String extra(Intent i, String name) {
        return i.getStringExtra(P + "extra." + name);
    }

    /**
     * Sends a start intent for key K with an optional STATUS string extra, then lets the host run
     * it.
     */
    void start(String action, String status) {
        ctx.startService(new Intent(P + "AudioCache.action." + action).setClass(ctx, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", K).putExtra(P + "extra.STATUS", status));
        host.runAll();
    }

    /**
     * Creates an empty file under the cache directory and marks the key as cached at that path.
     */
    File cachedFile(String key, String name) throws Exception {
        File file = new File(api.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(key, file.getPath());
        map.setCached(key, true);
        return file;
    }

    /**
     * setItemProgress without a state keeps DOWNLOADING and only moves progress to 70. The temp
     * path is the item path plus ".part", and the cache directory is AudioCache on external
     * storage. SET_ITEM maps its STATUS string to the state and broadcasts STATUS_CHANGE naming
     * the key in FILE.
     */
    @Test
    public void answersQueriesSettersAndSetItem() {
        map.setPath(K, "/music/a.mp3");
        api.setItemStatus(K, QUEUED);
        api.setItemPinned(K, true);
        api.setItemProgress(K, 40, DOWNLOADING);
        api.setItemProgress(K, 70);
        assertEquals(DOWNLOADING, api.getItem(K).status);
        assertEquals(70, api.getItem(K).progress);
        assertTrue(api.hasItem(K) && api.isItemCached(K));
        assertFalse(api.hasItem("x") || api.isItemCached("x"));
        assertEquals("/music/a.mp3", api.getItemPath(K));
        assertEquals("/music/a.mp3.part", api.getItemTempPath(K));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), api.getCacheDirectory());
        assertEquals("DOWNLOADING", extra(last("STATUS_CHANGE"), "STATUS"));

        start("SET_ITEM", "CANCELLED");
        assertEquals(CANCELLED, api.getItem(K).status);
        Intent change = last("STATUS_CHANGE");
        assertEquals(K, extra(change, "FILE"));
        assertEquals("CANCELLED", extra(change, "STATUS"));
    }

    /**
     * Deletion finishes asynchronously, so the test idles until DELETED arrives; the item is then
     * uncached and back to READY.
     */
    @Test
    public void deleteIntentDeletesCachedFile() throws Exception {
        File file = cachedFile(K, "a.mp3");
        start("DELETE", null);
        ServiceHost.idleUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(K, extra(last("DELETED"), "FROM_URI"));
        assertEquals(file.getPath(), extra(last("DELETED"), "TO_PATH"));
        assertFalse(api.isItemCached(K));
        assertEquals(READY, api.getItem(K).status);
    }

    /**
     * A non-empty directory cannot be deleted: deleteItem still returns true, but ERROR names the
     * key and path, and the item stays cached. An unknown key returns false, and a cached key
     * whose file is already gone is uncached with no DELETED broadcast.
     */
    @Test
    public void deleteItemReportsErrorsAndSkipsWhatIsNotThere() throws Exception {
        File dir = new File(api.getCacheDirectory(), "dir");
        new File(dir, "inside").mkdirs();
        map.setPath(K, dir.getPath());
        map.setCached(K, true);
        assertTrue(api.deleteItem(K));
        ServiceHost.idleUntil(() -> last("ERROR") != null);
        assertEquals(K, extra(last("ERROR"), "FILE"));
        assertTrue(extra(last("ERROR"), "ERROR_MESSAGE").contains(dir.getPath()));
        assertTrue(api.isItemCached(K));

        assertFalse(api.deleteItem("http://127.0.0.1/none.mp3"));
        String gone = "http://127.0.0.1/gone.mp3";
        cachedFile(gone, "gone.mp3").delete();
        assertTrue(api.deleteItem(gone));
        assertFalse(api.isItemCached(gone));
        assertNull(last("DELETED"));
    }

    /**
     * A FileDownloader ERROR broadcast is relayed as an AudioCache ERROR naming the key in FILE,
     * and it sets the item's status to ERROR.
     */
    @Test
    public void downloaderErrorNamesTheItem() {
        api.setItemStatus(K, DOWNLOADING);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(P + "FileDownloader.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", K).putExtra(P + "extra.ERROR_MESSAGE", "boom"));
        Intent error = last("ERROR");
        assertEquals(K, extra(error, "FILE"));
        assertEquals("boom", extra(error, "ERROR_MESSAGE"));
        assertEquals(ERROR, api.getItem(K).status);
    }

    /**
     * An empty URL returns false with no foreground notification. A cached key returns true but
     * only broadcasts ALREADY_IN_CACHE, leaving the status READY and starting no service.
     */
    @Test
    public void downloadCountsOnlyADownloadItStarts() throws Exception {
        assertFalse(service.download("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        File file = cachedFile(K, "a.mp3");
        assertTrue(service.queueDownload(K));
        Intent already = last("ALREADY_IN_CACHE");
        assertEquals(K, extra(already, "FROM_URI"));
        assertEquals(file.getPath(), extra(already, "TO_PATH"));
        assertEquals(READY, api.getItem(K).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(ctx).getNextStartedService());
    }
}
