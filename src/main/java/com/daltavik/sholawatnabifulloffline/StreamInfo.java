/*
 * An immutable value built through the package-private constructor. The six counts are public
 * final ints, and the name is private, read through getName. empty() always returns the same EMPTY
 * object, whose counts are all 0 and whose name is "".
 */
package com.daltavik.sholawatnabifulloffline;

/**
 * What a Shoutcast server says about its stream: the fields of its status page and the title of
 * the song on air. The shared empty() instance means the track has no stream section.
 */
public final class StreamInfo {
    /**
     * Shared by every empty() call, so all callers get one object rather than a new one each time.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /** The arguments come in the order of the status page. */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String name) {
        // For a status line "12,1,30,100,7,128,Song", the values map to currentListeners 12,
        // status 1, peakListeners 30, maxListeners 100, uniqueListeners 7, bitrate 128 and name
        // "Song".
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }
}
