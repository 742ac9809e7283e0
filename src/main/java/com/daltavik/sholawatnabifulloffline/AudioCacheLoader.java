/*
 * Worker that loads a cache file into memory. read() parses the named file into a fresh
 * AudioCacheMap sized by the service's maximum, and handle() registers the map and replies. A
 * missing file is reported apart from read or parse failures.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map and registers it under
 * that name (AudioCacheService.registerCache), where the service takes it from. Answers LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED; MERGE_AND_DELETE goes back with the other extras.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.PARAM_IN_FILENAME);
        try {
            // The map is registered before the LOADED reply, so whoever reacts to that reply
            // already finds it under the filename.
            AudioCacheService.registerCache(filename, read(this, filename));
            reply(request, "LOADED", null);
        } catch (FileNotFoundException e) {
            reply(request, "FILE_NOT_FOUND", null);
        } catch (IOException e) {
            replyError(request, e.toString());
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has no delete callback, so evictions during readFrom are reported to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // AtomicFile.openRead prefers a backup left by an interrupted write, so a half-written
        // save is not read.
        FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
