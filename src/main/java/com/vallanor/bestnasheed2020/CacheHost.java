package com.vallanor.bestnasheed2020;

/**
 * A holder of an audio cache, told of each item's status change.
 */
public interface CacheHost {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
