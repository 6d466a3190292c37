/*
 * Declares what a bound client can ask of the audio cache: loading or switching cache files,
 * setting an item's status, pin flag or progress, cancelling a download, deleting items, and
 * querying items, paths and the cache directory.
 */
package com.evrarex.swae.lee.aslamdev;

import com.evrarex.swae.lee.aslamdev.CacheItem.DownloadState;

/**
 * What a bound client of AudioCacheService can ask of the cache.
 */
public interface AudioCacheApi {
    void preloadFile(String filename);
    void setItemStatus(String key, DownloadState status);
    void setItemPinned(String key, boolean pinned);
    void setItemProgress(String key, int progress, DownloadState status);
    void setItemProgress(String key, int progress);
    void switchFile(String filename);
    void cancelDownload(String url);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isItemCached(String key);
    String getItemPath(String key);
    String getItemTempPath(String key);
    String getCacheDirectory();
}
