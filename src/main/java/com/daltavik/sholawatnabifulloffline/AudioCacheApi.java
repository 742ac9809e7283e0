/*
 * Interface that bound clients use to reach the audio cache: lookups by key, updates to a key's
 * flag, progress and status, and requests to download, queue or delete a file by its full path.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Keys are the tracks' addresses.
 */
public interface AudioCacheApi {
    // An empty item when the key is not in the cache
    CacheItem getItem(String key);

    boolean hasItem(String key);

    // True when the key's download is kept in the cache
    boolean isCached(String key);

    String getDirectory();

    // The path of the key's file, or of a plain file name, in the cache directory
    String getFilePath(String key);

    String getFileName(String key);

    void setFlag(String key, boolean flag);

    void setProgress(String key, int percent);

    void setProgressAndStatus(String key, int percent, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    boolean download(String fullPath, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String fullPath);

    boolean deleteCache(String fullPath);
}
