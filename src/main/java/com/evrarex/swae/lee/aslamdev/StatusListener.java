/*
 * Callback told a cache item's key and its new download state.
 */
package com.evrarex.swae.lee.aslamdev;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState status);
}
