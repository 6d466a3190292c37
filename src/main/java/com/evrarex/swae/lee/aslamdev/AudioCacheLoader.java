/*
 * Loads a saved cache file into memory on the IntentService worker thread and reports the outcome
 * by local broadcast. onHandleIntent resolves FILENAME inside the app's private files folder,
 * parses it into a new map sized by AudioCacheService.defaultCacheSize, and registers that map
 * under the same name. The broadcast action ends in FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name. Every broadcast carries FILENAME and MERGE_AND_DELETE
 * back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evrarex.swae.lee.sampleapp.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map has no delete listener, so any item that readFile's capacity check evicts
            // loses its file without anyone being told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.readFile(file);
                // Registration happens only after the whole file has parsed; on an IOException
                // nothing is registered.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, defaulting to false, so the receiver can tell what the
        // request asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
