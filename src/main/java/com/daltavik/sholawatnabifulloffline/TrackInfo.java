/*
 * A mutable holder for a track's tags. Each field stays null until set.
 */
package com.daltavik.sholawatnabifulloffline;

/** A track's tags. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
