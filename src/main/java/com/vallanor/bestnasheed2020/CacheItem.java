package com.vallanor.bestnasheed2020;

/**
 * One cached URL: its key, the path of its file, the flag that the file is downloaded, the
 * download progress and the status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean flag;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
