package com.daltavik.sholawatnabifulloffline;

/** Fetches a track's info; its listener hears the result or the failing page. */
final class TrackInfoRetriever {
    interface Listener {
        void onSuccess(StreamInfo result);

        void onFailure(String html, int errCode);
    }
}
