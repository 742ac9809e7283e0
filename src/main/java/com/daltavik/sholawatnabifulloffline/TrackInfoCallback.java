/*
 * Delivers a track's tags. TrackInfoReceiver treats a null TrackInfo as having no tags at all.
 */
package com.daltavik.sholawatnabifulloffline;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
