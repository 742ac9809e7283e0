/*
 * Base class for background track-info reads. Subclasses fix Params and implement doInBackground
 * to return a StreamInfo, and this class stores the callback and forwards whatever result comes
 * back.
 */
package com.daltavik.sholawatnabifulloffline;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to the callback on the main thread. A
 * null result means the track could not be read; a cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    public interface Callback {
        void onTrackInfoReady(StreamInfo streamInfo);
    }

    /**
     * Fixed at construction, and used once per completed task.
     */
    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    // AsyncTask runs onCancelled() instead of this once cancel() was called.
    @Override
    protected void onPostExecute(StreamInfo result) {
        // The result is passed on unchanged, so the callback must accept null.
        callback.onTrackInfoReady(result);
    }
}
