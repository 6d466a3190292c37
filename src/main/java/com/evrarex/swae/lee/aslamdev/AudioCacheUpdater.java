/*
 * Runs as a foreground worker that records a finished download in a cache file. For
 * ACTION_SET_DOWNLOADED it uses the map registered under the given cache filename. Otherwise it
 * uses a fresh map, filled from the private file if that exists. It marks KEY cached and
 * DOWNLOADED at PATH, writes the whole map back to the file, and broadcasts SAVED with the path
 * and autoplay extras, or ERROR with only the key.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY cached
 * and DOWNLOADED at PATH in that file's cache and writes the file back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.evrarex.swae.lee.sampleapp.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents return before going foreground, and nothing is broadcast
        // for them.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        // Foreground comes before any file work and uses the notification shared with the saver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // The fresh map has no listeners, so neither the status change nor evictions
                // during readFile are reported. If the file is missing, the map starts empty and
                // writeFile creates the file.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) cache.readFile(file);
            }
            // The first setter creates the item if it is absent. With a registered map, the
            // in-memory copy that others hold changes as well.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, DownloadState.DOWNLOADED);
            cache.writeFile(file);
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The PendingIntent and autoplay flag are passed through unchanged. The ERROR branch
            // never sets PATH or either autoplay extra.
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
