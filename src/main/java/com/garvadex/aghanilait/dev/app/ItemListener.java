/*
 * Callback told when the status of the cache item under a given key changes.
 */
package com.garvadex.aghanilait.dev.app;

public interface ItemListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
