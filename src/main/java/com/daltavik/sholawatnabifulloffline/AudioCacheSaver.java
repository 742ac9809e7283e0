/*
 * Worker that saves a registered cache map. handle() looks the map up by the request's filename,
 * and write() serializes it through an AtomicFile. The map is not copied: writeTo takes its lock
 * only while it builds the JSON, so other threads can change the map before and after.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file
 * in the app's files dir. Answers SAVED, CANCELLED when no map is registered under the name,
 * or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.PARAM_IN_FILENAME);
        // Only maps registered with AudioCacheService can be saved; a name that was never
        // registered gives CANCELLED.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            reply(request, "CANCELLED", null);
            return;
        }
        try {
            write(this, filename, map);
            reply(request, "SAVED", null);
        } catch (IOException e) {
            replyError(request, e.toString());
        }
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite backs up the current file. finishWrite syncs the new file and drops the
        // backup, while failWrite restores the backup, so a failed save leaves the previous file
        // readable.
        FileOutputStream out = file.startWrite();
        try {
            map.writeTo(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            // Rethrown so that handle() replies ERROR with the message.
            throw e;
        }
    }
}
