/*
 * Background TrackInfoTask that checks whether an asset track can be opened by the media metadata
 * retriever.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track through the media metadata retriever and closes its descriptor. An asset
 * has no stream section: a readable one gives StreamInfo.empty(), an unreadable one null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length pick the track out of the packed asset.
            // setDataSource throws a RuntimeException when the data cannot be read, which turns
            // into null.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfo.empty();
        } catch (RuntimeException ex) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path. An IOException from
            // close is ignored.
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
