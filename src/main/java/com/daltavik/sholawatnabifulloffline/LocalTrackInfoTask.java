/*
 * Checks whether the media framework can open the track at params[0], which may be a local path or
 * a web address; the result says only whether it opened, since no metadata is read.
 */
package com.daltavik.sholawatnabifulloffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track given by file path or web address through the media metadata retriever. Such a
 * track has no stream section: a readable one gives StreamInfo.empty(), an unreadable one null.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
    public LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path form opens a file only; a web address needs the form with headers.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Reaching here means setDataSource accepted the source.
            return StreamInfo.empty();
        } catch (RuntimeException ex) {
            // setDataSource reports a missing or unreadable source with a runtime exception such
            // as IllegalArgumentException.
            return null;
        } finally {
            // Release runs on every path, so the retriever is freed whether or not the source
            // opened.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
