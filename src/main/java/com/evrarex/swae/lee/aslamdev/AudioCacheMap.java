/*
 * Keeps one cache file's download records (path, cached flag, status, progress) in an
 * access-ordered LinkedHashMap and stores them as a JSON array. Every setter goes through item(),
 * which creates a missing entry and inserts it through add(), so writing to an unknown key both
 * adds it and may evict the least recently used entry. Readers return CacheItem.empty() for absent
 * keys instead of inserting. setStatus and the three-argument setProgress notify statusListener
 * after the lock is released.
 */
package com.evrarex.swae.lee.aslamdev;

import android.os.Environment;

import com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, in least recently used order. Past the capacity the
 * least recently used item goes; a cached one takes its file with it, and deleteListener is told.
 * Methods are synchronized because the worker services read and write maps off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any setter on EMPTY inserts the item and add immediately evicts it again,
     * so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so either listener can be swapped from any thread; each use copies the field to a
     * local before the null check.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument turns on access order, so get and put move an entry to the tail and the
     * head is always the least recently used entry, the one add evicts.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A get counts as an access, so even reads such as isCached or getPath move a present key
        // away from eviction.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized DownloadState getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Only the field write holds the lock; the listener runs outside the map's monitor.
     */
    public void setStatus(String key, DownloadState status) {
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Where the downloader writes the item's file until it is complete.
     */
    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        // A zero-length path gives an empty temp path. For example, /x/ab12 gives /x/ab12.part.
        return path.length() > 0 ? tempPath(path) : "";
    }

    static String tempPath(String path) {
        return path + ".part";
    }

    /**
     * A file in the cache directory named by the SHA-1 of the URL.
     */
    public String generatePath(String url) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character
            // name, and the same URL always yields the same file.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required MessageDigest algorithm on the Java platform, so its absence is
            // reported as an unchecked state error.
            throw new IllegalStateException(e);
        }
        return new File(getDirectory(), name.toString()).getAbsolutePath();
    }

    public String getDirectory() {
        // The same AudioCache folder on shared external storage serves every map, whichever cache
        // file the map came from.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The progress write and the status change take the lock separately, and the listener fires
     * even when the status does not change.
     */
    public void setProgress(String key, int progress, DownloadState status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * Unlike the three-argument form, this does not notify statusListener.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // Other's items are copied under other's lock and added under this lock. The two locks are
        // never held together, so two maps merging into each other at once cannot deadlock. Items
        // are added by reference, so both maps then share the same CacheItem objects.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Existing entries win over the other map's items. Each add applies this map's
                // capacity, so a merge can evict items and delete their files.
                if (!items.containsKey(item.key)) add(item);
            }
        }
    }

    /**
     * Iterating values() does not count as access, so entries are written from least to most
     * recently used. readFile adds them back in that same order, which restores the eviction
     * order.
     */
    public synchronized void writeFile(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates the file first, and the finally block closes the stream even
        // when the write fails.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items of a file written by writeFile. A missing file throws FileNotFoundException,
     * a damaged one IOException.
     */
    public synchronized void readFile(File file) throws IOException {
        // The buffer is sized from file.length(). The loop is needed because one read may return
        // fewer bytes than asked for, and it stops early if the stream ends.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) break;
                read += count;
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.getString("path");
                item.cached = object.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // turns into an IOException. Items added before the bad entry stay in the map.
                item.status = DownloadState.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                // add applies the capacity, so with capacity 2 and entries A, B, C, A is evicted
                // and its file deleted if it was cached.
                add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + file, e);
        }
    }

    /**
     * A lookup that creates the entry: a new item goes to the most recently used end and may push
     * out another item. Callers already hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            add(item);
        }
        return item;
    }

    private void add(CacheItem item) {
        items.put(item.key, item);
        // With capacity 0, a put makes the size 1 and the loop evicts the item just added.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem evicted = eldest.getValue();
            // Only items marked cached with a non-empty path lose a file. The listener receives
            // the result of delete() and runs while the map's lock is held.
            if (evicted.cached && evicted.path.length() > 0) {
                boolean success = new File(evicted.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(evicted.key, evicted.path, success);
            }
        }
    }
}
