/*
 * Holds no state or methods of its own. It only carries the nested Listener contract that
 * TrackInfoQueryListener implements.
 */
package com.daltavik.sholawatnabifulloffline;

/** Holds the listener of a track-info fetch, which hears the result or the failing page. */
final class TrackInfoRetriever {
    interface Listener {
        void onSuccess(StreamInfo result);

        void onFailure(String html, int errCode);
    }
}
