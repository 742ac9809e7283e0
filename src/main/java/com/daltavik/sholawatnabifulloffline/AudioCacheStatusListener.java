/*
 * Called by AudioCacheMap.setStatus, outside the map's lock, only when a status really changes.
 */
package com.daltavik.sholawatnabifulloffline;

/**
 * Told when an entry of an AudioCacheMap changes its status.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
