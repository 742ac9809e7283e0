/*
 * Worker that marks one key as downloaded in a named cache file. It uses the in-memory map
 * registered with the service if there is one, otherwise it reads the file, and otherwise it
 * starts a new map. It then sets the path, the kept flag and the DOWNLOADED status, and writes the
 * whole map back.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that started it (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): in that file's registered map if there is one, else in
 * the file itself. Answers SAVED, ERROR, or CANCELLED, with the request's extras.
 */
public class AudioCacheUpdater extends CacheWorker {
    static final String ACTION_SET_DOWNLOADED = "com.daltavik.sholawatnabifulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    void handle(Intent request) {
        // Any other action is ignored, and no reply is sent.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file is not an error: the download is recorded in a new, empty map,
                // which then becomes the file.
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // The path and flag are set before the status, so a status listener that reacts by
            // looking up the file already finds it.
            map.setFilePath(key, request.getStringExtra("com.daltavik.sholawatnabifulloffline.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written in both cases, so the change is on disk without waiting for a
            // separate save.
            AudioCacheSaver.write(this, filename, map);
            reply(request, "SAVED", null);
        } catch (IOException e) {
            replyError(request, e.toString());
        }
    }
}
