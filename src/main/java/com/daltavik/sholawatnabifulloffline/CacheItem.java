/*
 * Holds the changeable cache record for one track: a state that covers both downloading and
 * playback, flags for keeping and eviction, the cached file's name and a percent of progress.
 */
package com.daltavik.sholawatnabifulloffline;

/**
 * One entry of the audio cache: a track's address maps to its state and its file.
 */
public final class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        // Set by the audio screen for the track that the player has
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.READY;
    // The setFlag flag: the downloaded file is kept in the cache
    public boolean kept;
    // Evicted from the cache, its file being (or failing to be) deleted
    public boolean markedForDelete;
    // The file's name in the cache directory; empty when there is none
    public String fileName = "";
    // Download progress in percent
    public int progress;

    /**
     * Returns a new item in READY state with no file name, not kept, not marked and at zero
     * progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
