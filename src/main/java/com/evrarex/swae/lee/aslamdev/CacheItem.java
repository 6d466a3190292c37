package com.evrarex.swae.lee.aslamdev;

/**
 * One cached URL: where its file is, whether the file is complete, and how its download stands.
 */
public class CacheItem {
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean cached;
    public DownloadState status = DownloadState.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item handed out when there is no cache or no such key.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
